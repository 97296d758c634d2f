// Stand-in for the PermissionsDispatcher library (not served here): permission calls for a
// framework android.app.Fragment.
package permissions.dispatcher.v13;

import android.app.Fragment;

/**
 * Passes permission calls to a framework Fragment; a rationale is due if any one permission needs
 * it.
 */
public final class PermissionUtilsV13 {

    private static final PermissionUtilsV13 INSTANCE = new PermissionUtilsV13();

    private PermissionUtilsV13() {
    }

    public static PermissionUtilsV13 getInstance() {
        return INSTANCE;
    }

    public void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public boolean shouldShowRequestPermissionRationale(Fragment fragment, String... permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
