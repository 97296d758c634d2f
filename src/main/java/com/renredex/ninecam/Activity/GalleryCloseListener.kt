/*
 * Restores the camera screen after the gallery dialog opened by a non-auto-save capture closes. It
 * clears the blur, reopens the camera when needed, refreshes the thumbnail and re-enables capture.
 */
package com.renredex.ninecam.Activity

import com.renredex.ninecam.Fragment.GalleryDialog

class GalleryCloseListener(private val callback: TakePictureCallback) : GalleryDialog.GalleryEventListener {

    override fun onCloseGalleryEvent() {
        callback.activity.stopBlur()
        // The safe call makes either a null camera instance or null parameters trigger onResume.
        if (callback.activity.camera.mCameraInstance?.parameters == null) {
            callback.activity.camera.onResume()
        }
        callback.activity.getThumbnail()
        callback.activity.canTakePicture = true
        callback.activity.enableItems(true)
        callback.activity.setFilter()

    }
}
