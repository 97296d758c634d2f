/*
 * Turns the JPEG bytes from a still capture into the final bitmap and routes it. It freezes GL
 * rendering and shows the preview frame through BitmapReadyCallback. It then decodes the JPEG,
 * center-crops it to 4:3 and rotates or mirrors it by camera and rotation. Finally it either saves
 * in the background through AutoSaveRunnable or shows GalleryDialog with the bitmap stored on the
 * app. The preview restarts later in AutoSaveRunnable, ResumePreviewRunnable or
 * GalleryCloseListener, which undo the render-mode change made here.
 */
package com.renredex.ninecam.Activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.MetadataException
import com.drew.metadata.exif.ExifIFD0Directory
import com.renredex.ninecam.Activity.CameraActivity.Companion.TAG
import com.renredex.ninecam.Fragment.GalleryDialog
import com.renredex.ninecam.R
import com.renredex.ninecam.Utils.CameraHelper

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream

/**
 * params is written back to the live camera only to switch the flash off after a capture with
 * camera id 0.
 */
class TakePictureCallback(
        val activity: CameraActivity,
        private val params: Camera.Parameters
) : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        // WHEN_DIRTY stops continuous redraws so the screen holds while processing runs; the
        // resume paths set CONTINUOUSLY again.
        activity.cameraView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        activity.captureBitmap(BitmapReadyCallback(this))
        Log.d(TAG, "start to callback takePicture")
        activity.findViewById<View>(R.id.btn_capture).isEnabled = true

        val matrix = Matrix()

        // The EXIF orientation is read and logged; a missing tag raises MetadataException, which
        // is caught, while a missing directory yields null.
        val metadata = ImageMetadataReader.readMetadata(BufferedInputStream(ByteArrayInputStream(data)))
        val directory = metadata.getFirstDirectoryOfType<ExifIFD0Directory>(ExifIFD0Directory::class.java)
        try {
            val orientation = directory?.getInt(ExifIFD0Directory.TAG_ORIENTATION)
            Log.d(TAG, "Orientation : $orientation")
        } catch (ignored: MetadataException) {
            Log.w(TAG, "Could not get orientation")
        }


        var b = BitmapFactory.decodeByteArray(data, 0, data!!.size)
        val shortSide: Int
        val longSide: Int

        // For example, a 1920x1080 picture gives shortSide 1080 and longSide 1920.
        if (b.width < b.height) {
            shortSide = b.width
        } else {
            shortSide = b.height
        }

        if (b.width > b.height) {
            longSide = b.width
        } else {
            longSide = b.height
        }

        // Crop the centre of the picture to a 4:3 aspect ratio
        if (longSide > shortSide * 4 / 3) {
            // With 1920x1080, ratio is 1080*4/3 = 1440, and 1920 > 1440, so landscape keeps x from
            // (1920-1440)/2 = 240 with width 1440; a 4000x3000 picture gives exactly 4000 and is
            // not cropped.
            val ratio = shortSide * 4 / 3
            Log.d(TAG, "longSide > ratio * shortSize : " + b.width + "x" + b.height)
            b = if (b.width < b.height) {
                Bitmap.createBitmap(b, 0, (b.height - ratio) / 2, shortSide, ratio)
            } else {
                Bitmap.createBitmap(b, (b.width - ratio) / 2, 0, ratio, shortSide)
            }
        }

        Log.d(TAG, "!!! Rotation : " + activity.rotationMode + ", Resolution S:" + activity.cameraView.height + "x" + activity.cameraView.width + ", B:" + b.height + "x" + b.width)

        Log.d(TAG, "Build Model : " + Build.MODEL)
        // For camera id 0, the matched model rotates by 270 when rotationMode is a multiple of 180
        // and by 90 otherwise. Other models rotate by 450 - rotationMode, for example 360 for 90
        // and 450 for 0. Any other camera id gets the same mirror matrix in both branches.
        when (Build.MODEL) {
            "Nexus 5X" -> if (activity.camera.mCurrentCameraId != 0) {

                val mirrorMatrix = Matrix()
                // Scaling by (-1,-1) equals a 180-degree turn; only auto-save off with mirror on
                // gives (-1,1), a horizontal flip.
                if (activity.app!!.pref!!.autoSave) {
                    mirrorMatrix.preScale(-1f, -1f)
                } else {
                    if (activity.app!!.pref!!.mirror) {
                        mirrorMatrix.preScale(-1f, 1f)
                    } else {
                        mirrorMatrix.preScale(-1f, -1f)
                    }
                }
                b = Bitmap.createBitmap(b, 0, 0, b.width, b.height, mirrorMatrix, true)

            } else {
                if (activity.rotationMode % 180 == 0) {
                    b = activity.rotate(b, 270)
                } else {
                    b = activity.rotate(b, 90)
                }
            }
            else -> if (activity.camera.mCurrentCameraId != 0) {

                val mirrorMatrix = Matrix()
                if (activity.app!!.pref!!.autoSave) {
                    mirrorMatrix.preScale(-1f, -1f)
                } else {
                    if (activity.app!!.pref!!.mirror) {
                        mirrorMatrix.preScale(-1f, 1f)
                    } else {
                        mirrorMatrix.preScale(-1f, -1f)
                    }
                }
                b = Bitmap.createBitmap(b, 0, 0, b.width, b.height, mirrorMatrix, true)

            } else {
                b = activity.rotate(b, 450 - activity.rotationMode)
            }
        }

        val info = CameraHelper.CameraInfo2()
        activity.cameraHelper.getCameraInfo(activity.camera.mCurrentCameraId, info)
        // Front-facing pictures with mirror on get a further horizontal flip on top of the scale
        // applied above.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (activity.app!!.pref!!.mirror) {
                b = activity.flipHorizontal(b)
            }
        }

        if (activity.camera.mCurrentCameraId == 0) {
            params.flashMode = Camera.Parameters.FLASH_MODE_OFF
            activity.camera.mCameraInstance!!.parameters = params
        }
        if (activity.app!!.pref!!.autoSave) {
            // Compression and file writes run off the main thread; b is handed over and not
            // touched here afterwards.
            Thread(AutoSaveRunnable(this, b)).start()
        } else {
            try {
                Log.d(TAG, "is not auto save")
                // The bitmap goes through the app object, and the Bundle carries only the flag,
                // filter, intensity and rotation.
                activity.app!!.bitmap = b
                val args = Bundle()
                args.putBoolean("isResult", true)
                args.putInt("filter", activity.filterMode)
                args.putInt("filterIntensity", activity.filterIntensity)
                args.putInt("rotation", activity.rotationMode)
                // The camera is paused while the dialog is open; GalleryCloseListener resumes it
                // when its parameters are null.
                activity.camera.onPause()
                val gallery = GalleryDialog()
                gallery.arguments = args
                gallery.show(activity.fragmentManager, "Gallery")
                gallery.setOnGalleryEventListener(GalleryCloseListener(this))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Log.d(TAG, "end callback takePicture")
    }

}
