package com.renredex.ninecam.Activity

/**
 * Loads the newest photo off the UI thread and shows it on the image picker button.
 */
class GetThumbnailRunnable(private val activity: CameraActivity) : Runnable {
    override fun run() {
        val bitmap = activity.fetchLatestImage() ?: return
        activity.runOnUiThread { activity.btnImagePicker.setImageBitmap(bitmap) }
    }
}
