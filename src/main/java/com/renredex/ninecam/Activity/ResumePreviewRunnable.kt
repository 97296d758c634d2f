/*
 * Runs on the UI thread after a scanned auto-save. It switches GL rendering back to continuous,
 * restarts the preview, re-enables capture and controls, reapplies the filter and clears the blur.
 */
package com.renredex.ninecam.Activity

import android.opengl.GLSurfaceView

class ResumePreviewRunnable(val listener: AutoSaveScanListener) : Runnable {

    override fun run() {
        listener.task.callback.activity.cameraView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        listener.task.callback.activity.camera.mCameraInstance!!.startPreview()
        listener.task.callback.activity.canTakePicture = true
        listener.task.callback.activity.enableItems(true)
        listener.task.callback.activity.setFilter()
        listener.task.callback.activity.stopBlur()

    }
}
