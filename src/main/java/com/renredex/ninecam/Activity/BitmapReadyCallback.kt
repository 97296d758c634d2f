/*
 * Shows the frame captured from the preview in the still image view.
 */
package com.renredex.ninecam.Activity

import android.graphics.Bitmap

class BitmapReadyCallback(private val callback: TakePictureCallback) : CameraActivity.BitmapReadyCallbacks {
    override fun onBitmapReady(bitmap: Bitmap) {
        callback.activity.cameraStill.setImageBitmap(bitmap)
    }
}
