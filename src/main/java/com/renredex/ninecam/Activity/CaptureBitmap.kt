package com.renredex.ninecam.Activity

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL10

/**
 * Runs on the GL thread: reads the preview surface into a bitmap and hands it to the callbacks on
 * the UI thread.
 */
class CaptureBitmap(private val activity: CameraActivity, private val callbacks: CameraActivity.BitmapReadyCallbacks) : Runnable {
    override fun run() {
        val bitmap = activity.createBitmapFromGLSurface(0, 0, activity.cameraView.width, activity.cameraView.height, currentGl())
        activity.runOnUiThread { callbacks.onBitmapReady(bitmap) }
    }

    /** The GL of the context that is current on this thread. */
    fun currentGl(): GL10 = (EGLContext.getEGL() as EGL10).eglGetCurrentContext().gl as GL10
}
