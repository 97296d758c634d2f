package com.renredex.ninecam.Activity

import android.graphics.Bitmap

/**
 * Switches between photo and video mode once the current frame is read, and lays the preview out
 * for the new mode.
 */
class ChangeModeCallbacks(private val activity: CameraActivity) : CameraActivity.BitmapReadyCallbacks {
    override fun onBitmapReady(bitmap: Bitmap) {
        activity.cameraMode = if (activity.cameraMode == CameraActivity.CAMERA_PHOTO_MODE)
            CameraActivity.CAMERA_VIDEO_MODE else CameraActivity.CAMERA_PHOTO_MODE
        activity.updateCamera()
        activity.setFilter()
    }
}
