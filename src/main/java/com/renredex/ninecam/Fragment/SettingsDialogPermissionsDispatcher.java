/*
 * Runs two SettingsDialog actions only once Android runtime permissions are held: storage (read
 * and write) and location (fine and coarse). A WithCheck method either calls the action at once or
 * sends a request tagged with a request code. The dialog must pass the result to
 * onRequestPermissionsResult, which matches the code and calls the action or a denial handler.
 * Location adds a rationale step through a request object that the dialog later proceeds or
 * cancels.
 */
package com.renredex.ninecam.Fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.v13.PermissionUtilsV13;

final class SettingsDialogPermissionsDispatcher {
  /**
   * The two codes must differ, since onRequestPermissionsResult tells the results apart by them
   * alone.
   */
  private static final int REQUEST_READEXTERNALSTORAGE = 0;

  private static final int REQUEST_ACCESSFINELOCATION = 1;

  /**
   * Every permission in a group must be held for a check to pass.
   */
  private static final String[] PERMISSION_READEXTERNALSTORAGE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final String[] PERMISSION_ACCESSFINELOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private SettingsDialogPermissionsDispatcher() {
  }

  /**
   * Storage has no rationale step: without the permissions a request is sent straight away.
   */
  static void readExternalStorageWithCheck(SettingsDialog target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_READEXTERNALSTORAGE)) {
      target.readExternalStorage();
    } else {
      PermissionUtilsV13.getInstance().requestPermissions(target, PERMISSION_READEXTERNALSTORAGE, REQUEST_READEXTERNALSTORAGE);
    }
  }

  /**
   * When the system says a rationale should be shown, the dialog gets a request object instead of
   * the system prompt; otherwise the prompt is requested directly.
   */
  static void accessFineLocationWithCheck(SettingsDialog target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ACCESSFINELOCATION)) {
      target.accessFineLocation();
    } else if (PermissionUtilsV13.getInstance().shouldShowRequestPermissionRationale(target, PERMISSION_ACCESSFINELOCATION)) {
      target.showRationaleForAccessFineLocation(new AccessFineLocationPermissionRequest(target));
    } else {
      PermissionUtilsV13.getInstance().requestPermissions(target, PERMISSION_ACCESSFINELOCATION, REQUEST_ACCESSFINELOCATION);
    }
  }

  static void onRequestPermissionsResult(SettingsDialog target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_READEXTERNALSTORAGE:
        // With a target SDK below 23 the result codes are not relied on, and the actual permission
        // state decides. A storage denial shows no dialog; it only turns the switch back off.
        if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_READEXTERNALSTORAGE)) {
          break;
        }
        // Every grant result must be granted; on denial the SD-card switch is reset so it does not
        // appear enabled without access.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.readExternalStorage();
        } else {
          target.sbtnSDCard.setChecked(false);
        }
        break;
      case REQUEST_ACCESSFINELOCATION:
        // Same target-SDK rule as storage, but here it counts as a denial and the denied message
        // is shown.
        if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ACCESSFINELOCATION)) {
          target.showDeniedForAccessFineLocation();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          target.accessFineLocation();
        } else if (!PermissionUtilsV13.getInstance().shouldShowRequestPermissionRationale(target, PERMISSION_ACCESSFINELOCATION)) {
          target.showNeverAskAgainAccessFineLocation();
        } else {
          target.showDeniedForAccessFineLocation();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Holds the dialog weakly so a pending rationale does not keep a dismissed dialog alive; both
   * methods do nothing once it has been collected.
   */
  private static final class AccessFineLocationPermissionRequest implements PermissionRequest {
    private final WeakReference<SettingsDialog> weakTarget;

    private AccessFineLocationPermissionRequest(SettingsDialog target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      SettingsDialog target = weakTarget.get();
      if (target == null) return;
      // Reuses the location request code so the answer reaches the location branch of
      // onRequestPermissionsResult.
      PermissionUtilsV13.getInstance().requestPermissions(target, PERMISSION_ACCESSFINELOCATION, REQUEST_ACCESSFINELOCATION);
    }

    /**
     * Declining the rationale is handled the same as a denial.
     */
    @Override
    public void cancel() {
      SettingsDialog target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForAccessFineLocation();
    }
  }
}
