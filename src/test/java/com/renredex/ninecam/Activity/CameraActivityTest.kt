/*
 * Drives the camera screen under Robolectric through its real views and sensors. Each test sets
 * preferences on an onboarded Application, launches CameraActivity, then touches, clicks or tilts
 * it. It then reads back the camera parameters, the filter handed to GPUImage, the shutter icon
 * and the stored preferences. The helpers below turn the GPUImage filter group and the lookup
 * filter's private fields into values a test can compare. Preferences meant for start-up are
 * written before launch, since the activity reads them as it comes up.
 */
package com.renredex.ninecam.Activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Environment
import com.makeramen.roundedimageview.RoundedDrawable
import java.io.File
import java.io.FileOutputStream
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.support.constraint.ConstraintLayout
import android.view.MotionEvent
import android.view.View
import android.view.animation.RotateAnimation
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.renredex.ninecam.Application
import com.renredex.ninecam.Fragment.WebViewFragment
import com.renredex.ninecam.R
import com.renredex.ninecam.click
import com.renredex.ninecam.onboardedApp
import com.renredex.ninecam.host.GpuImageStandIn
import com.renredex.ninecam.host.SdCardStandIn
import android.support.v4.provider.DocumentFile
import com.renredex.ninecam.launch
import com.renredex.ninecam.runFrames
import com.renredex.ninecam.start
import com.renredex.ninecam.touch
import com.renredex.ninecam.waitFor
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        // Every test gets its own Application with onboarding done, and its pref object is what
        // the activity reads and writes.
        app = onboardedApp()
    }

    /** The filter the preview shows: the first of the group the activity hands GPUImage. */
    private fun shownFilter(activity: CameraActivity): GPUImageFilter {
        // For filter 0 the activity hands GPUImage a plain GPUImageFilter rather than a group (see
        // the swipe test), so this cast holds only for filters 1 to 9.
        val group = GpuImageStandIn.filterOf(activity.gpuImage) as GPUImageFilterGroup
        return group.filters[0]
    }

    /**
     * Reads the LUT bitmap the lookup filter holds, so tests can check it by identity against the
     * app's cached LUTs.
     */
    private fun lutOf(filter: GPUImageFilter) = ReflectionHelpers.getField<android.graphics.Bitmap>(filter, "mBitmap")

    /**
     * Reads the intensity last set on the lookup filter, the percentage divided by 100.
     */
    private fun intensityOf(filter: GPUImageFilter) = ReflectionHelpers.getField<Float>(filter, "mIntensity")

    private fun swipe(activity: CameraActivity, fromX: Float, toX: Float) {
        // Sends a down and an up at the same height with no move events in between, so only the
        // horizontal distance decides. A 150 px move steps the filter, and a 50 px one does not.
        touch(activity.cameraView, MotionEvent.ACTION_DOWN, fromX, 100f)
        touch(activity.cameraView, MotionEvent.ACTION_UP, toX, 100f)
    }

    /**
     * The shutter icon depends on mode and filter, for example btn_camera_8 in photo mode or
     * btn_video_3 in video mode.
     */
    private fun shutterRes(activity: CameraActivity) = shadowOf(activity.btnShutter.drawable).createdFromResId

    @Test
    fun comesUpWithBackCameraPreviewAndSavedFilter() {
        app.pref!!.latestFilter = 4
        app.pref!!.latestFilterIntensity = 60
        val activity = launch(CameraActivity::class.java)

        // Camera 0 is opened first.
        assertNotNull(activity.camera.mCameraInstance)
        assertEquals(0, activity.camera.mCurrentCameraId)
        assertEquals(activity.screenW, activity.camera.previewWidth)
        // Photo mode makes the preview as wide as the screen and 4:3 tall. For example, a 720 px
        // wide screen gives 960. The 1 px slack covers rounding.
        assertEquals(activity.screenW * 4 / 3f, activity.camera.previewHeight.toFloat(), 1f)

        val filter = shownFilter(activity) as GPUImageLookupFilter
        // An intensity of 60 percent becomes 0.6 on the lookup filter.
        assertEquals(0.6f, intensityOf(filter), 0.001f)
        // Filter 4 of the back set is slot 3 of 9cam_2_0_back, read from the assets.
        val lut = lutOf(filter)
        val asset = BitmapFactory.decodeStream(app.assets.open("9cam_2_0_back/Look-V2-04-B0902-LC06-2.look"))
        // A fresh decode is a different object, so one pixel is compared to show the same LUT
        // content.
        assertEquals(asset.getPixel(10, 10), lut.getPixel(10, 10))
        // lutMap is keyed as set × 9 + slot, so set 1, slot 3 is key 12. assertSame shows the
        // activity reuses the cached bitmap.
        assertSame(app.lutMap[1 * 9 + 3], lut)
        // The grid stays hidden unless the grid preference is on.
        assertEquals(View.INVISIBLE, activity.gridLayout.visibility)
    }

    @Test
    fun previewAndPictureSizesComeFromTheCamera() {
        val camera = launch(CameraActivity::class.java).camera
        val parameters = camera.mCameraInstance!!.parameters
        // No preview size covers the screen, so no ratio is common: the largest preview size is
        // taken, and the picture keeps its size.
        assertEquals(640, parameters.pictureSize.width)
        assertEquals(480, parameters.pictureSize.height)

        // A camera that takes no 640 wide picture gets the narrowest picture size wider than that.
        parameters.set("picture-size-values", "1280x960,800x600,320x240")
        // Setting picture-size-values changes the sizes the parameters report as supported.
        // updateCameraSize then picks again from them.
        camera.updateCameraSize()
        // Of 1280, 800 and 320 wide, 320 is below 640, and 800 is narrower than 1280, so 800 is
        // picked.
        assertEquals(800, camera.mCameraInstance!!.parameters.pictureSize.width)
    }

    @Test
    fun gridShowsWhenSet() {
        app.pref!!.grid = true
        // Turning the grid preference on before launch shows the grid overlay at once.
        assertEquals(View.VISIBLE, launch(CameraActivity::class.java).gridLayout.visibility)
    }

    @Test
    fun swipeStepsFilterWithWrapAndPauseSavesIt() {
        app.pref!!.latestFilter = 9
        // start hands back the controller, so the test can drive pause itself.
        val controller = start(CameraActivity::class.java)
        val activity = controller.get()

        // A left-to-right swipe steps the filter up, and 9 wraps to 0.
        swipe(activity, 50f, 200f)
        assertEquals(0, activity.filterMode)
        assertEquals(R.drawable.btn_camera_0, shutterRes(activity))
        // The record progress bar's start colour follows the filter, filter_0 here.
        assertEquals(activity.getColor(R.color.filter_0), ReflectionHelpers.getField<Int>(activity.recordProgress, "startColor"))
        // Filter 0 is the plain GPUImageFilter on its own, not a group.
        assertEquals(GPUImageFilter::class.java, GpuImageStandIn.filterOf(activity.gpuImage).javaClass)

        swipe(activity, 200f, 50f)
        // A right-to-left swipe steps down, and 0 wraps back to 9.
        assertEquals(9, activity.filterMode)
        swipe(activity, 200f, 50f)
        assertEquals(8, activity.filterMode)
        assertEquals(R.drawable.btn_camera_8, shutterRes(activity))
        // Filter 8 uses LUT slot 7, since slot = filter − 1 in the current set.
        assertSame(app.getLutFilter(7), lutOf(shownFilter(activity)))

        // A short move is no swipe.
        swipe(activity, 200f, 150f)
        assertEquals(8, activity.filterMode)

        controller.pause()
        // Pausing stores the filter in effect, 8, as latestFilter, which the next launch starts
        // from.
        assertEquals(8, app.pref!!.latestFilter)
    }

    @Test
    fun verticalDragSetsIntensityClamped() {
        app.pref!!.latestFilter = 2
        app.pref!!.latestFilterIntensity = 60
        val activity = launch(CameraActivity::class.java)
        // A vertical drag of a fifth of the screen width changes the intensity by 20 points, so
        // one full screen width spans 100.
        val step = activity.screenW * 0.2f

        touch(activity.cameraView, MotionEvent.ACTION_DOWN, 100f, 300f)
        touch(activity.cameraView, MotionEvent.ACTION_MOVE, 100f, 300f - step)
        assertEquals(View.VISIBLE, activity.intensity.visibility)
        // The percentage label shows while dragging. A drag up by one step takes 60 to 80.
        assertEquals("80%", activity.intensity.text.toString())
        touch(activity.cameraView, MotionEvent.ACTION_UP, 100f, 300f - step)
        // The new intensity is kept once the finger lifts, and it reaches the lookup filter as
        // 0.8.
        assertEquals(80, activity.filterIntensity)
        assertEquals(0.8f, intensityOf(shownFilter(activity)), 0.001f)

        touch(activity.cameraView, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A drag down a full screen width from 80 would give −20. It is clamped to 0, and an up
        // with no move events still applies it.
        touch(activity.cameraView, MotionEvent.ACTION_UP, 100f, 100f + activity.screenW)
        assertEquals(0, activity.filterIntensity)
    }

    @Test
    fun tapFocusesBackCameraAndShakeRunsAutofocus() {
        val activity = launch(CameraActivity::class.java)
        val camera = activity.camera.mCameraInstance!!
        touch(activity.cameraView, MotionEvent.ACTION_DOWN, 0f, 0f)
        // A tap with no movement between down and up is taken as a tap to focus, here at the
        // top-left corner.
        touch(activity.cameraView, MotionEvent.ACTION_UP, 0f, 0f)

        // Each tap adds one focus icon to focusLayer.
        assertEquals(1, activity.focusLayer.childCount)
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        // The tap's y becomes the area's x and the mirrored x its y; a corner tap reaches past the
        // edges of the camera's -1000..1000 space and is clamped there.
        val area = camera.parameters.focusAreas!![0].rect
        assertEquals(-1000, area.left)
        assertEquals(1000f - 128, area.top.toFloat(), 1f)
        // The focus area is 128 units tall, so it ends exactly at the +1000 edge after clamping.
        assertEquals(area.top + 128, area.bottom)

        // Completes the tap's autofocus. A second activity then gives a camera whose autofocus is
        // checked from the start of the shake test.
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        val fresh = launch(CameraActivity::class.java)
        val freshCamera = fresh.camera.mCameraInstance!!
        val accelerometer = (app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // A first reading only sets the baseline, so no autofocus is asked for.
        fresh.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 9.8f, 0f)).build())
        assertFalse(shadowOf(freshCamera).hasRequestedAutoFocus())
        // A change of 0.8 on the x axis from that baseline counts as a shake and starts autofocus.
        fresh.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0.8f, 9.8f, 0f)).build())
        assertTrue(shadowOf(freshCamera).hasRequestedAutoFocus())
    }

    @Test
    fun modeButtonSwitchesPhotoAndVideo() {
        app.pref!!.latestFilter = 3
        val activity = launch(CameraActivity::class.java)
        // In photo mode the preview box is 4:3 of the width. For example, 720 wide gives 960.
        assertEquals(960, activity.cameraParent.height)
        click(activity.btnMode)
        assertEquals(CameraActivity.CAMERA_VIDEO_MODE, activity.cameraMode)
        // Video mode makes the preview as tall as the screen, here 1280.
        assertEquals(activity.screenH, activity.camera.previewHeight)
        assertEquals(1280, activity.cameraParent.height)
        // Video mode with filter 3 uses the video shutter icon for that filter.
        assertEquals(R.drawable.btn_video_3, shutterRes(activity))

        click(activity.btnMode)
        assertEquals(CameraActivity.CAMERA_PHOTO_MODE, activity.cameraMode)
        assertEquals(activity.screenW * 4 / 3f, activity.camera.previewHeight.toFloat(), 1f)
        assertEquals(960, activity.cameraParent.height)
        assertEquals(R.drawable.btn_camera_3, shutterRes(activity))
    }

    @Test
    fun flipSwitchesCameraAndFilterSet() {
        app.pref!!.latestFilter = 5
        val activity = launch(CameraActivity::class.java)
        click(activity.btnFlip)
        // Flipping opens camera 1 and switches to filter set 2.
        assertEquals(1, activity.camera.mCurrentCameraId)
        assertEquals(2, app.filterType)
        // Filter 5 is slot 4, so set 2 gives key 2 × 9 + 4 = 22.
        assertSame(app.lutMap[2 * 9 + 4], lutOf(shownFilter(activity)))

        // With oldFilter on, flipping back to camera 0 uses set 0 instead of set 1, so filter 5
        // maps to key 4.
        app.pref!!.oldFilter = true
        click(activity.btnFlip)
        assertEquals(0, activity.camera.mCurrentCameraId)
        assertEquals(0, app.filterType)
        assertSame(app.lutMap[0 * 9 + 4], lutOf(shownFilter(activity)))
    }

    @Test
    fun pickerButtonShowsNewestPhoto() {
        val empty = launch(CameraActivity::class.java)
        // Gives the thumbnail loader time to run. With no saved photo it sets nothing, and the
        // button stays empty.
        waitFor { empty.btnImagePicker.drawable != null }
        assertNull(empty.btnImagePicker.drawable)

        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "9CAM").apply { mkdirs() }
        // Both names pass the IMG_*.jpg filter. The widths are different, so the test can tell
        // which photo was shown.
        for ((name, width) in listOf("IMG_1.jpg" to 40, "IMG_2.jpg" to 60)) {
            val photo = File(dir, name)
            FileOutputStream(photo).use { Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            MediaScannerConnection.scanFile(app, arrayOf(photo.path), null, null)
        }
        val activity = launch(CameraActivity::class.java)
        waitFor { activity.btnImagePicker.drawable != null }
        // IMG_2, the later photo, is shown. RoundedDrawable keeps the source bitmap, and its 60 px
        // width identifies it.
        assertEquals(60, (activity.btnImagePicker.drawable as RoundedDrawable).sourceBitmap.width)

        // Saving to an SD card whose 9CAM folder is missing, then empty, shows no photo.
        val card = SdCardStandIn.insert()
        app.pref!!.sdCard = true
        // The SD card location is stored as the string form of a document tree URI.
        app.pref!!.sdCardSaveLocation = DocumentFile.fromTreeUri(app, SdCardStandIn.treeUri())!!.uri.toString()
        // The card's 9CAM folder does not exist yet, so there is no newest photo.
        assertNull(activity.fetchLatestImage())
        File(card, "9CAM").mkdir()
        // The folder now exists but holds nothing, which also gives null.
        assertNull(activity.fetchLatestImage())
    }

    @Test
    fun feedbackPromptFromSecondStartAndStoresChoice() {
        launch(CameraActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())
        // The first start only counts the opening and shows no prompt.
        assertEquals(1, app.pref!!.appOpenedCount)

        val activity = launch(CameraActivity::class.java)
        // The feedback prompt appears from the second start onwards.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(activity.getString(R.string.msg_camera_act_feedback_content), dialog.contentView!!.text.toString())
        // Ticking the prompt's checkbox before pressing the positive button stores the choice
        // never to ask again.
        dialog.setPromptCheckBoxChecked(true)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // Commits the pending fragment transaction, so the lookup by tag can find the web page
        // fragment.
        activity.fragmentManager.executePendingTransactions()
        assertTrue(activity.fragmentManager.findFragmentByTag("Feedback_Dialog") is WebViewFragment)
        assertFalse(app.pref!!.isShowFeedbackDialog)
        assertEquals(2, app.pref!!.appOpenedCount)

        // Clears the recorded dialogs, so the check below sees only what the third start shows.
        ShadowDialog.reset()
        launch(CameraActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun featuredDialogAndDoubleBackExit() {
        val activity = launch(CameraActivity::class.java)
        click(activity.btnFeatured)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(activity.getString(R.string.featured_select), dialog.contentView!!.text.toString())
        // The negative button closes the featured dialog.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(dialog.isShowing)

        activity.onBackPressed()
        // The first back press only warns with a toast.
        assertEquals(activity.getString(R.string.msg_camera_act_press_back_again_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Letting 2100 ms pass ends the double-press window, so the next press counts as a first
        // press again.
        runFrames(2100)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        // A second press within the window finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun controlsAndPictureRotationFollowThePhone() {
        val activity = launch(CameraActivity::class.java)
        val sensorManager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = (app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Delivers an accelerometer reading to every listener registered on the SensorManager. It
        // carries the current time so the reading is not taken as stale.
        fun tilt(x: Float, y: Float) = sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())

        tilt(-9.8f, 0f)
        // Gravity along −x is read as TOPLEFT. The controls turn with a rotate animation, and the
        // timer text moves to a bias of 0.45.
        assertEquals(CameraActivity.TOPLEFT, activity.rotationMode)
        assertTrue(activity.btnShutter.animation is RotateAnimation)
        assertEquals(0.45f, (activity.timerText.layoutParams as ConstraintLayout.LayoutParams).verticalBias)
        // The back camera's picture rotation is 180 for TOPLEFT, 0 for TOPRIGHT and 90 upright.
        // The two sideways holds are half a turn apart.
        assertEquals("180", activity.camera.parameters!!.get("rotation"))

        tilt(9.8f, 0f)
        assertEquals(CameraActivity.TOPRIGHT, activity.rotationMode)
        assertEquals(0.51f, (activity.filterName.layoutParams as ConstraintLayout.LayoutParams).verticalBias)
        assertEquals("0", activity.camera.parameters!!.get("rotation"))

        tilt(0f, 9.8f)
        assertEquals(CameraActivity.TOP, activity.rotationMode)
        assertEquals("90", activity.camera.parameters!!.get("rotation"))
    }
}
