/*
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
package com.renredex.ninecam;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.renredex.ninecam.permission.C2D_MESSAGE";
    }
}
