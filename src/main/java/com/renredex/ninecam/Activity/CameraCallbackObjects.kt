package com.renredex.ninecam.Activity

import android.hardware.Camera
import android.view.animation.Animation

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/** Handing the camera a shutter callback makes it play the shutter sound. */
object ShutterCallbackObject : Camera.ShutterCallback {
    override fun onShutter() {}
}

/** Autofocus after a move needs no follow-up. */
object AutoFocusObject : Camera.AutoFocusCallback {
    override fun onAutoFocus(success: Boolean, camera: Camera?) {}
}

/** The focus icon's fade needs no follow-up: the animation leaves it gone. */
class FocusListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}
}

/** OK on the featured dialog closes it. */
object ShowFeaturedObject : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}

/** No on the feedback dialog closes it. */
object FeedbackNegativeObject : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
