/*
 * Gates three MainActivity features behind Android runtime permissions: camera, audio recording
 * and external storage. Each *WithCheck method runs the feature at once if every listed permission
 * is held; otherwise it either asks the activity to show a rationale or requests the permissions
 * under a fixed request code. The activity must forward its permission results to
 * onRequestPermissionsResult, which uses that code to either run the feature or report denial or
 * never-ask-again. Rationale prompts receive a PermissionRequest object that later resumes or
 * abandons the flow.
 */
package com.renredex.ninecam;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {

  /**
   * Request codes tie each requestPermissions call to its result branch; they must stay distinct
   * from any other codes the activity uses.
   */
  private static final int REQUEST_SHOWCAMERA = 2;

  private static final int REQUEST_STARTRECORDAUDIO = 3;

  private static final int REQUEST_READEXTERNALSTORAGE = 4;

  private static final String[] PERMISSION_SHOWCAMERA = new String[] {
    "android.permission.CAMERA"};

  private static final String[] PERMISSION_STARTRECORDAUDIO = new String[] {
    "android.permission.RECORD_AUDIO"};

  /**
   * Storage needs both read and write; the feature runs only when every entry in the array is
   * granted.
   */
  private static final String[] PERMISSION_READEXTERNALSTORAGE = new String[] {
    "android.permission.READ_EXTERNAL_STORAGE",
    "android.permission.WRITE_EXTERNAL_STORAGE"};

  private MainActivityPermissionsDispatcher() {
  }

  /**
   * With permission, shows the camera directly; after an earlier denial the activity explains why
   * and decides via the request object; otherwise the system dialog is shown.
   */
  static void showCameraWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
      target.showCamera();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
        target.showRationalForCamera(new ShowCameraPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
      }
    }
  }

  static void startRecordAudioWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTRECORDAUDIO)) {
      target.startRecordAudio();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTRECORDAUDIO)) {
        target.showRationalForRecordAudio(new StartRecordAudioPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_STARTRECORDAUDIO, REQUEST_STARTRECORDAUDIO);
      }
    }
  }

  /**
   * Has no rationale step, so a denied user is simply asked again by the system dialog.
   */
  static void readExternalStorageWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_READEXTERNALSTORAGE)) {
      target.readExternalStorage();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_READEXTERNALSTORAGE, REQUEST_READEXTERNALSTORAGE);
    }
  }

  static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWCAMERA:
        // Apps targeting below API 23 may receive grant results that don't reflect the real state,
        // so the actual permission is checked and a missing one is treated as denied.
        if (PermissionUtils.getTargetSdkVersion(target)< 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
          target.showDeniedForCamera();
          return;
        }
        // verifyPermissions requires every result to be granted; one denial in the array fails the
        // whole request.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showCamera();
        } else {
          // Denied without a rationale being showable means the user chose not to be asked again,
          // so a separate callback lets the activity point to settings rather than re-prompting.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
            target.showNeverAskForCamera();
          } else {
            target.showDeniedForCamera();
          }
        }
        break;
      case REQUEST_STARTRECORDAUDIO:
        if (PermissionUtils.getTargetSdkVersion(target)< 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTRECORDAUDIO)) {
          target.showDeniedForRecordAudio();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startRecordAudio();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTRECORDAUDIO)) {
            target.showNeverAskForRecordAudio();
          } else {
            target.showDeniedForRecordAudio();
          }
        }
        break;
      // Storage has no denial callbacks: a refusal, or a missing permission on old target SDKs,
      // ends silently.
      case REQUEST_READEXTERNALSTORAGE:
        if (PermissionUtils.getTargetSdkVersion(target)< 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_READEXTERNALSTORAGE)) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.readExternalStorage();
        }
        break;
      // Unknown codes are ignored, so the activity can forward every permission result here.
      default:
        break;
    }
  }

  /**
   * Given to the activity while it shows the camera rationale; proceed asks the system again,
   * cancel reports denial.
   */
  private static final class ShowCameraPermissionRequest implements PermissionRequest {
    /**
     * Weak, so a pending rationale does not keep a destroyed activity alive; a collected activity
     * makes both methods do nothing.
     */
    private final WeakReference<MainActivity> weakTarget;

    private ShowCameraPermissionRequest(MainActivity target) {
      this.weakTarget = new WeakReference<MainActivity>(target);
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForCamera();
    }
  }

  /**
   * Same pattern as the camera request, for the record-audio permission and its denial callback.
   */
  private static final class StartRecordAudioPermissionRequest implements PermissionRequest {
    private final WeakReference<MainActivity> weakTarget;

    private StartRecordAudioPermissionRequest(MainActivity target) {
      this.weakTarget = new WeakReference<MainActivity>(target);
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_STARTRECORDAUDIO, REQUEST_STARTRECORDAUDIO);
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForRecordAudio();
    }
  }
}
