/*
 * Checks what happens after the shutter: the countdown, the flash, auto-save with its file name,
 * geotag and thumbnail, and the edit dialog when auto-save is off. It also covers the 4:3 crop,
 * the turn or mirror of each picture, where files go when an SD card is set, and video recording
 * with stills. The crop and turn tests skip the camera and hand TakePictureCallback a made-up JPEG
 * through develop. That JPEG's red top-left quadrant is found again by redCorner, so each turn
 * shows as the corner the red moved to.
 */
package com.renredex.ninecam.Activity

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.view.View
import com.renredex.ninecam.Application
import com.renredex.ninecam.Fragment.GalleryDialog
import com.renredex.ninecam.R
import com.renredex.ninecam.click
import com.renredex.ninecam.onboardedApp
import com.renredex.ninecam.host.CameraStandIn
import com.renredex.ninecam.host.SdCardStandIn
import com.renredex.ninecam.launch
import com.renredex.ninecam.runFrames
import com.renredex.ninecam.start
import com.renredex.ninecam.waitFor
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptureTest {

    private lateinit var app: Application
    /**
     * A getter, so the path is worked out again each time a test reads it.
     */
    private val photoDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "9CAM")

    @Before
    fun setUp() {
        app = onboardedApp()
    }

    /**
     * Matches the same IMG_*.jpg names the app saves. orEmpty gives an empty array when the folder
     * does not exist and listFiles returns null.
     */
    private fun savedPhotos(dir: File = photoDir) = dir.listFiles { _, name -> name.startsWith("IMG_") && name.endsWith(".jpg") }.orEmpty()

    @Test
    fun autoSavedPhotoCountsDownCropsRotatesSavesAndResumes() {
        app.pref!!.autoSave = true
        app.pref!!.timer = 3
        app.pref!!.flash = true
        val activity = launch(CameraActivity::class.java)

        click(activity.btnShutter)
        // The shutter is disabled for the whole countdown and capture, so a second press cannot
        // start another.
        assertFalse(activity.btnShutter.isEnabled)
        val shown = mutableListOf(activity.timerText.text.toString())
        // Samples the timer text once per 16 ms frame for 300 frames, about 4.8 s, and keeps each
        // new value. This shows the exact sequence of values.
        repeat(300) {
            runFrames(16)
            val text = activity.timerText.text.toString()
            if (text != shown.last()) shown += text
        }
        // A 3 second timer shows 3, 2 and 1, then clears the text.
        assertEquals(listOf("3", "2", "1", ""), shown)
        // With the flash preference on, the camera is set to FLASH_MODE_ON for the shot.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, CameraStandIn.lastFlashMode)

        // The capture is done once the shutter is enabled again and the thumbnail of the saved
        // photo is set.
        waitFor { activity.btnShutter.isEnabled && activity.btnImagePicker.drawable != null }
        val photo = savedPhotos().single()
        // The name is IMG_, an eight-digit and a six-digit time stamp part, then .jpg.
        assertTrue(photo.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        // The camera's 640x480 picture is 4:3 already; the back camera's picture is turned upright.
        val saved = BitmapFactory.decodeFile(photo.path)
        assertEquals(480, saved.width)
        assertEquals(640, saved.height)
        assertNotNull(activity.btnImagePicker.drawable)
        // After saving, the preview runs again and a new picture may be taken.
        assertTrue(shadowOf(activity.camera.mCameraInstance).isPreviewing)
        assertTrue(activity.canTakePicture)
    }

    @Test
    fun autoSavedPhotoIsGeotaggedWhenLocationIsOn() {
        app.pref!!.autoSave = true
        app.pref!!.location = true
        // The location permission is granted, so the activity may read the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = -33.5; longitude = 151.25 })
        val controller = start(CameraActivity::class.java)
        val activity = controller.get()
        click(activity.btnShutter)

        // The photo file can appear before its EXIF is written, so the wait is for the latitude
        // tag as well.
        waitFor { savedPhotos().isNotEmpty() && ExifInterface(savedPhotos()[0].path).getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null }
        val exif = ExifInterface(savedPhotos().single().path)
        // Application.GPS.convert ends with a comma that the EXIF value lacks, hence trimEnd.
        assertEquals(Application.GPS.convert(-33.5).trimEnd(','), exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
        // A negative latitude is written as S and a positive longitude as E, with the numbers
        // unsigned.
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        assertEquals(Application.GPS.convert(151.25).trimEnd(','), exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
        // A content URI with no row gives no path.
        assertEquals("", app.getPathFromUri(Uri.parse("content://media/external/images/media/999")))

        // The location updates run only while the camera screen is started.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        controller.pause().stop()
        // Pausing and stopping removes the listener from every provider.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        controller.start()
        // Starting again registers exactly one GPS listener, with no duplicate left over.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun photoWithoutAutoSaveOpensTheEditDialog() {
        app.pref!!.latestFilter = 6
        app.pref!!.latestFilterIntensity = 70
        val activity = launch(CameraActivity::class.java)
        click(activity.btnShutter)
        // Without auto-save the picture goes to the edit dialog instead of to a file.
        runFrames(100)

        val gallery = activity.fragmentManager.findFragmentByTag("Gallery") as GalleryDialog
        // The dialog gets the filter, intensity and rotation the picture was taken with. isResult
        // marks it as opened from a capture.
        assertTrue(gallery.arguments.getBoolean("isResult"))
        assertEquals(6, gallery.arguments.getInt("filter"))
        assertEquals(70, gallery.arguments.getInt("filterIntensity"))
        assertEquals(0, gallery.arguments.getInt("rotation"))
        // The developed picture is handed over in app.bitmap, turned upright to 480 × 640.
        assertEquals(480, app.bitmap!!.width)
        assertEquals(640, app.bitmap!!.height)
        // The camera is released while the dialog is open.
        assertEquals(null, activity.camera.mCameraInstance)

        gallery.dismiss()
        runFrames(100)
        // Dismissing the dialog reopens the camera and enables the shutter again.
        assertNotNull(activity.camera.mCameraInstance)
        assertTrue(activity.btnShutter.isEnabled)
    }

    /** A JPEG whose top-left quadrant is red and the rest grey, to follow crops and turns. */
    private fun markedJpeg(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        // Filling the top-left quadrant red marks one corner, so any turn or mirror shows up as a
        // different red corner.
        for (x in 0 until width / 2) for (y in 0 until height / 2) bitmap.setPixel(x, y, Color.RED)
        // Supplies a small JPEG that carries the EXIF block the picture callback reads.
        val exif = CameraStandIn.jpegOf(8, 8)
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        // The camera's EXIF block (APP1) goes right after the start-of-image marker.
        val app1Length = ((exif[4].toInt() and 0xFF) shl 8 or (exif[5].toInt() and 0xFF)) + 2
        // Keeps the bitmap's start-of-image marker, inserts the EXIF segment, then appends the
        // rest of the bitmap's JPEG.
        return jpeg.copyOfRange(0, 2) + exif.copyOfRange(2, 2 + app1Length) + jpeg.copyOfRange(2, jpeg.size)
    }

    /** The corner of the edited picture that is red: "TL", "TR", "BL" or "BR". */
    private fun redCorner(bitmap: Bitmap): String {
        // Loose thresholds allow for JPEG colour noise in the red.
        fun red(x: Int, y: Int) = Color.red(bitmap.getPixel(x, y)) > 200 && Color.green(bitmap.getPixel(x, y)) < 60
        // Samples sit 4 px inside each edge, away from blurred borders.
        val w = bitmap.width - 5
        val h = bitmap.height - 5
        // single requires exactly one red corner, so a picture with none or several fails the
        // test.
        return listOf("TL" to red(4, 4), "TR" to red(w, 4), "BL" to red(4, h), "BR" to red(w, h)).single { it.second }.first
    }

    private fun develop(activity: CameraActivity, jpeg: ByteArray): Bitmap {
        // Without auto-save each picture pauses the camera for the edit dialog.
        if (activity.camera.mCameraInstance == null) activity.camera.onResume()
        val camera = activity.camera.mCameraInstance!!
        // Calls the picture callback directly with the made-up JPEG, so no real capture is needed.
        TakePictureCallback(activity, camera.parameters)
                .onPictureTaken(jpeg, camera)
        return app.bitmap!!
    }

    @Test
    fun picturesAreCroppedToFourByThree() {
        val activity = launch(CameraActivity::class.java)
        // TOPLEFT leaves the back camera's picture unturned, so the sizes can be compared as
        // given.
        activity.rotationMode = CameraActivity.TOPLEFT
        // 400 × 300 is already 4:3. 800 × 450 loses width to 450 × 4 / 3 = 600. 450 × 800 loses
        // height to 600. For 300 × 300, cutting either side would need 400, more than the picture
        // has, so it stays 300 × 300.
        for ((size, expected) in listOf(Pair(400 to 300, 400 to 300), Pair(800 to 450, 600 to 450),
                Pair(450 to 800, 450 to 600), Pair(300 to 300, 300 to 300))) {
            val bitmap = develop(activity, markedJpeg(size.first, size.second))
            assertEquals(expected, bitmap.width to bitmap.height)
        }
    }

    @Test
    fun picturesTurnAndMirrorByCameraAndSettings() {
        val activity = launch(CameraActivity::class.java)
        // Back camera: held upright the picture turns a quarter clockwise, held sideways it stays.
        assertEquals("TR", redCorner(develop(activity, markedJpeg(400, 300))))
        activity.rotationMode = CameraActivity.TOPLEFT
        assertEquals("TL", redCorner(develop(activity, markedJpeg(400, 300))))

        // Front camera: turned half way, or mirrored when the mirror setting is on.
        activity.camera.mCurrentCameraId = 1
        // A half turn moves the red from top-left to bottom-right.
        assertEquals("BR", redCorner(develop(activity, markedJpeg(400, 300))))
        app.pref!!.mirror = true
        // With mirror on, the red ends at bottom-left instead of bottom-right.
        assertEquals("BL", redCorner(develop(activity, markedJpeg(400, 300))))
    }

    @Test
    fun outputGoesToTheSdCardWhenSetAndPresent() {
        val activity = launch(CameraActivity::class.java)
        app.pref!!.sdCard = true
        // The SD card preference is on but no card is present, so output falls back to the phone's
        // 9CAM folder.
        assertEquals(photoDir, activity.getOutputMediaFile(activity.MEDIA_TYPE_IMAGE)!!.parentFile)

        val card = SdCardStandIn.insert()
        app.pref!!.sdCard = false
        // A card is present but the preference is off, so output still goes to the phone's folder.
        assertEquals(photoDir, activity.getOutputMediaFile(activity.MEDIA_TYPE_IMAGE)!!.parentFile)
        app.pref!!.sdCard = true
        val video = activity.getOutputMediaFile(activity.MEDIA_TYPE_VIDEO)!!
        // Canonical paths are compared, so different spellings of the same card folder still
        // match.
        assertEquals(File(card, "9CAM").canonicalPath, video.parentFile.canonicalPath)
        assertTrue(video.name.matches(Regex("VID_\\d{8}_\\d{6}\\.mp4")))
    }

    @Test
    fun videoRecordsThroughWriterWithStillsAndStops() {
        app.pref!!.latestFilter = 2
        val controller = start(CameraActivity::class.java)
        val activity = controller.get()
        // Switches to video mode before recording.
        click(activity.btnMode)

        click(activity.btnShutter)
        // While recording, the shutter shows the stop icon for filter 2. The still button replaces
        // the mode button, so the mode cannot change mid-recording.
        assertEquals(R.drawable.btn_2_stop, shadowOf(activity.btnShutter.drawable).createdFromResId)
        assertEquals(View.VISIBLE, activity.btnStill.visibility)
        assertEquals(View.INVISIBLE, activity.btnMode.visibility)
        // Frames are run so the writer has time to start.
        runFrames(600)
        val writer = activity.movieWriter
        assertTrue(writer.isRecording)
        assertTrue(File(writer.outputPath!!).name.matches(Regex("VID_\\d{8}_\\d{6}\\.mp4")))
        val chain = writer.recordingFilter as GPUImageFilterGroup
        // The recording filter chain includes a screen blend filter.
        assertTrue(chain.filters.any { it is GPUImageScreenBlendFilter })
        runFrames(1000)
        assertTrue(activity.recordProgress.progress > 0)

        // A still taken during recording is saved as a photo and updates the thumbnail.
        click(activity.btnStill)
        assertEquals(1, savedPhotos().size)
        assertNotNull(activity.btnImagePicker.drawable)

        click(activity.btnShutter)
        // A second shutter press stops the writer and brings back the video icon and the mode
        // button.
        assertFalse(writer.isRecording)
        assertEquals(R.drawable.btn_video_2, shadowOf(activity.btnShutter.drawable).createdFromResId)
        assertEquals(View.INVISIBLE, activity.btnStill.visibility)
        assertEquals(View.VISIBLE, activity.btnMode.visibility)

        click(activity.btnShutter)
        runFrames(600)
        val second = activity.movieWriter
        assertTrue(second.isRecording)
        controller.pause()
        // Pausing the activity stops a recording that is still running.
        assertFalse(second.isRecording)
    }
}
