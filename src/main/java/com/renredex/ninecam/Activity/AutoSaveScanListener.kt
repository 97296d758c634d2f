package com.renredex.ninecam.Activity

import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log

import com.renredex.ninecam.Activity.CameraActivity.Companion.TAG

class AutoSaveScanListener(val task: AutoSaveRunnable) : MediaScannerConnection.OnScanCompletedListener {

    /**
     * Preview restart is posted to the UI thread because this callback may arrive on another
     * thread.
     */
    override fun onScanCompleted(path: String?, uri: Uri?) {
        Log.d(TAG, "AutoSaved... camera turn on : " + uri)
        // A failed scan hands no uri: there is no file to tag, but the preview still resumes.
        if (uri != null) task.callback.activity.app!!.geoTag(task.callback.activity.mCtx!!, task.callback.activity.app!!.getPathFromUri(uri));
        task.callback.activity.getThumbnail()

        task.callback.activity.runOnUiThread(ResumePreviewRunnable(this))
    }
}
