package com.renredex.ninecam.Activity

import android.app.Activity
import android.view.OrientationEventListener

/**
 * Hands each change of the phone's orientation to the camera screen, which turns the camera's
 * picture rotation with it.
 */
class SetUpCameraOrientation(private val loader: CameraActivity.CameraLoader, private val activity: Activity) :
        OrientationEventListener(activity) {
    override fun onOrientationChanged(orientation: Int) {
        (activity as CameraActivity).onOrientationChanged(orientation)
    }
}
