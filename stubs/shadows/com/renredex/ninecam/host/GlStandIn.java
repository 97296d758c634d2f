// Renderer stand-in for the Robolectric host, which has no GPU and no EGL: the GL thread's
// current GL is one whose calls do nothing, so a frame read from the preview surface is a blank
// frame of the surface's size. It renders nothing.
package com.renredex.ninecam.host;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.renredex.ninecam.Activity.CaptureBitmap")
public class GlStandIn {

    /** A GL whose every call does nothing and answers zero, false or null. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                return null;
            });

    @Implementation
    protected GL10 currentGl() {
        return GL;
    }
}
