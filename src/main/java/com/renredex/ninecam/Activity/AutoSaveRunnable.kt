/*
 * Filters a captured bitmap through the activity's GPU image and writes it as a JPEG, then
 * restarts the camera preview. The destination depends on the SD-card preference and the API
 * level. On newer devices it goes into a "9CAM" folder under the chosen document tree; on older
 * ones, into an app external files directory; without the SD-card preference, into the activity's
 * media file. The first two paths resume the preview here on the UI thread. The default path
 * leaves that to AutoSaveScanListener once the media scan finishes.
 */
package com.renredex.ninecam.Activity

import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.provider.DocumentFile
import android.util.Log

import com.renredex.ninecam.Activity.CameraActivity.Companion.TAG

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class AutoSaveRunnable(val callback: TakePictureCallback, var bitmap: Bitmap) : Runnable {

    override fun run() {
        // The filtered copy replaces the bitmap before it is written.
        bitmap = callback.activity.gpuImage.getBitmapWithFilterApplied(bitmap)
        Log.d(TAG, "AutoSave : " + bitmap.width + "x" + bitmap.height)

        val pref = callback.activity.app!!.pref

        if (pref!!.sdCard) {
            // Above KITKAT_WATCH means API 21 or later, where DocumentFile.fromTreeUri can open
            // the tree URI stored in preferences.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                val uriSDCard = Uri.parse(pref.sdCardSaveLocation)

                var rootDir = DocumentFile.fromTreeUri(callback.activity, uriSDCard)
                // findFile returns null when the folder is absent, so an existing "9CAM" folder is
                // reused rather than a second one being created.
                var dir = rootDir.findFile("9CAM")
                if (dir == null || !dir.exists())
                    dir = rootDir.createDirectory("9CAM")

                // The name has one-second resolution, so the timestamp is the only thing that
                // varies between saves.
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

                val file = dir!!.createFile("image/*", "IMG_$timeStamp.jpg")
                try {
                    // use closes the stream even if compress throws; an IOException is only
                    // printed, and the preview below still resumes.
                    callback.activity.contentResolver.openOutputStream(file.uri).use { w ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, w)
                        w!!.flush()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // Restarting the preview before setting canTakePicture keeps a new capture from
                // starting while the camera is stopped.
                callback.activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        callback.activity.cameraView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                        callback.activity.camera.mCameraInstance!!.startPreview()
                        callback.activity.canTakePicture = true
                        callback.activity.enableItems(true)
                        callback.activity.setFilter()
                        callback.activity.stopBlur()
                        callback.activity.getThumbnail()
                    }
                })
            } else {
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val filename = "IMG_$timeStamp.jpg"

                val files = ContextCompat.getExternalFilesDirs(callback.activity, null)

                // With a single entry the first directory is used; with two or more the second one
                // is, which is typically removable storage.
                var path = files[0].path + "/" + filename
                if (files.size > 1)
                    path = files[1].path + "/" + filename

                FileOutputStream(path).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                }

                callback.activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        callback.activity.cameraView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                        callback.activity.camera.mCameraInstance!!.startPreview()
                        callback.activity.canTakePicture = true
                        callback.activity.getThumbnail()
                        callback.activity.enableItems(true)
                        callback.activity.setFilter()
                        callback.activity.stopBlur()
                    }
                })

            }
        } else {
            // This path uses JPEG quality 80 against 70 on the SD-card paths.
            val pictFile = callback.activity.getOutputMediaFile(callback.activity.MEDIA_TYPE_IMAGE)
            try {
                // A FileNotFoundException is only printed, and the scan below is still requested
                // for the path.
                pictFile!!.parentFile.mkdirs()

                FileOutputStream(pictFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            // The preview is not resumed here; AutoSaveScanListener does it once the scan reports
            // back.
            MediaScannerConnection.scanFile(callback.activity, arrayOf(pictFile!!.path), null, AutoSaveScanListener(this))
        }
    }
}
