package com.renredex.ninecam.Utils

import android.app.Activity
import android.hardware.Camera
import android.view.Surface

/**
 * Opens the cameras and reads how they are mounted.
 */
class CameraHelper(private val activity: Activity) {

    class CameraInfo2 {
        var facing = 0
        /** Clockwise degrees the camera image must turn to stand upright on the screen. */
        var orientation = 0
    }

    fun getNumberOfCameras(): Int = Camera.getNumberOfCameras()

    fun openCamera(id: Int): Camera = Camera.open(id)

    fun getCameraInfo(cameraId: Int, cameraInfo: CameraInfo2) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        cameraInfo.facing = info.facing
        cameraInfo.orientation = info.orientation
    }

    /**
     * The display orientation for the camera preview, from the screen's rotation and the camera's
     * mounting; the front camera's result is mirrored back.
     */
    fun getCameraDisplayOrientation(activity: Activity, cameraId: Int): Int {
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        val info = CameraInfo2()
        getCameraInfo(cameraId, info)
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }
}
