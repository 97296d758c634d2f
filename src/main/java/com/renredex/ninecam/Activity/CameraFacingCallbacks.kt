package com.renredex.ninecam.Activity

import android.graphics.Bitmap

/**
 * Switches to the next camera once the current frame is read, and applies the filter again.
 */
class CameraFacingCallbacks(private val activity: CameraActivity) : CameraActivity.BitmapReadyCallbacks {
    override fun onBitmapReady(bitmap: Bitmap) {
        activity.camera.switchCamera()
        activity.setFilter()
    }
}
