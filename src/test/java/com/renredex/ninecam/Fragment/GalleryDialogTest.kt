/*
 * Drives the gallery dialog of CameraActivity end to end. A blue 400×300 JPEG is written to DCIM
 * and scanned into the media store, and the picker button's result hands its URI over. The dialog,
 * found by the tag "Gallery", is then checked for the filter it shows, its strip of filter cells,
 * drag-to-intensity, save, delete and share. Every test starts from an onboarded app whose saved
 * filter is 4 at intensity 50, so the shown lookup table and the percentages follow from those two
 * values. Closing the dialog must bring the camera back, which assertClosedAndCameraBack checks
 * once the frames have run.
 */
package com.renredex.ninecam.Fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.provider.DocumentFile
import android.view.MotionEvent
import android.view.View
import com.makeramen.roundedimageview.RoundedDrawable
import com.renredex.ninecam.Activity.CameraActivity
import com.renredex.ninecam.Adapter.FilterRecyclerAdapter
import com.renredex.ninecam.Application
import com.renredex.ninecam.R
import com.renredex.ninecam.Utils.Size
import com.renredex.ninecam.click
import com.renredex.ninecam.onboardedApp
import com.renredex.ninecam.host.GpuImageStandIn
import com.renredex.ninecam.host.SdCardStandIn
import com.renredex.ninecam.start
import com.renredex.ninecam.runFrames
import com.renredex.ninecam.touch
import com.renredex.ninecam.waitFor
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class GalleryDialogTest {

    private lateinit var app: Application
    private lateinit var activity: CameraActivity
    private lateinit var controller: ActivityController<CameraActivity>
    /**
     * This is the public Pictures subfolder the default save path writes to; the SD card test
     * expects it to stay empty.
     */
    private val photoDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "9CAM")

    @Before
    fun setUp() {
        app = onboardedApp()
        // Saved filter 4 maps to lookup table 3, and intensity 50 maps to 0.5 in the shown filter.
        app.pref!!.latestFilter = 4
        app.pref!!.latestFilterIntensity = 50
        controller = start(CameraActivity::class.java)
        activity = controller.get()
    }

    /** A photo in the media store, as the system's picker hands it over. */
    private fun photoInStore(): Uri {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "picked.jpg")
        file.parentFile.mkdirs()
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        var uri: Uri? = null
        // The !! below throws unless the scan callback has already run by the time scanFile
        // returns.
        MediaScannerConnection.scanFile(app, arrayOf(file.path), null) { _, scanned -> uri = scanned }
        return uri!!
    }

    /** Opens the dialog from the picker button; the picker answers with the result given. */
    private fun openGallery(resultCode: Int = Activity.RESULT_OK): GalleryDialog {
        click(activity.btnImagePicker)
        runFrames(32)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // Launching the picker releases the camera, so mCameraInstance is null while the picker is
        // up.
        assertNull(activity.camera.mCameraInstance)
        // The picker covers the camera screen, which starts again before it gets the result.
        controller.pause().stop().restart()
        shadowOf(activity).receiveResult(pick.intent, resultCode, Intent().setData(photoInStore()))
        controller.resume()
        runFrames(32)
        // No second picker request is made once the result has been handled.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        return activity.fragmentManager.findFragmentByTag("Gallery") as GalleryDialog
    }

    private fun shownGroup(gallery: GalleryDialog) = GpuImageStandIn.filterOf(gallery.gpuImageView.gpuImage) as GPUImageFilterGroup

    private fun cell(gallery: GalleryDialog, position: Int) =
            gallery.recyclerView.findViewHolderForAdapterPosition(position) as FilterRecyclerAdapter.FilterHolder

    /** The centre colour a cell shows. */
    private fun cellColour(gallery: GalleryDialog, position: Int) =
            (cell(gallery, position).filterImage.drawable as RoundedDrawable).sourceBitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * The thresholds are loose, so a blue that JPEG compression or a cell filter has shifted still
     * counts.
     */
    private fun isBlue(colour: Int) = Color.blue(colour) > 200 && Color.red(colour) < 50

    /** The centre colour of a cell's plain drawable. */
    private fun plainColour(res: Int) = BitmapFactory.decodeResource(app.resources, res).let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * Whatever path closes the dialog, it must remove the dialog, reopen the camera and let the
     * shutter fire again.
     */
    private fun assertClosedAndCameraBack() {
        runFrames(32)
        assertNull(activity.fragmentManager.findFragmentByTag("Gallery"))
        assertNotNull(activity.camera.mCameraInstance)
        assertTrue(activity.canTakePicture)
    }

    @Test
    fun pickedImageIsShownWithSavedFilterWatermarkAndStrip() {
        val gallery = openGallery()
        // The app holds the picked bitmap at its full 400 px width.
        assertEquals(400, app.bitmap!!.width)

        val group = shownGroup(gallery)
        val filter = group.filters[0] as GPUImageLookupFilter
        // Cell n uses lookup table n - 1: saved filter 4 shows getLutFilter(3), and 50% intensity
        // reads back as 0.5.
        assertSame(app.getLutFilter(3), ReflectionHelpers.getField(filter, "mBitmap"))
        assertEquals(0.5f, ReflectionHelpers.getField<Float>(filter, "mIntensity"), 0.001f)
        assertTrue(group.filters[1] is GPUImageScreenBlendFilter)

        // There are ten cells, and the chosen one (4) shows its plain button drawable and the c4
        // icon instead of the picture.
        assertEquals(10, gallery.recyclerAdapter.itemCount)
        assertEquals(plainColour(R.drawable.btn_filter_4), cellColour(gallery, 4))
        assertEquals(R.drawable.icon_filter_c4, shadowOf(cell(gallery, 4).filterIcon.drawable).createdFromResId)
        // The other cells show the (blue) picture, cell 0 as it is and the rest through their filters.
        assertTrue(isBlue(cellColour(gallery, 3)))
    }

    @Test
    fun cancelledPickClosesAndCameraResumes() {
        click(activity.btnImagePicker)
        runFrames(32)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // A cancelled pick carries no data; the screen is expected back in camera mode with no
        // dialog left.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertClosedAndCameraBack()
    }

    @Test
    fun tappingACellChoosesItsFilter() {
        val gallery = openGallery()
        val target = cell(gallery, 3).itemView
        // Touches the centre of cell 3's view, in the recycler's own coordinates.
        val x = target.left + target.width / 2f
        val y = target.top + target.height / 2f
        touch(gallery.recyclerView, MotionEvent.ACTION_DOWN, x, y)
        touch(gallery.recyclerView, MotionEvent.ACTION_UP, x, y)
        // This gives enough frames for the tap to be handled and the strip to redraw.
        runFrames(500)

        // Choosing cell 3 swaps the filter to table 2, moves the plain drawable to cell 3 and
        // returns cell 4 to the blue picture.
        assertEquals(3, gallery.recyclerAdapter.currPosition)
        assertSame(app.getLutFilter(2), ReflectionHelpers.getField(shownGroup(gallery).filters[0], "mBitmap"))
        assertEquals(plainColour(R.drawable.btn_filter_3), cellColour(gallery, 3))
        assertTrue(isBlue(cellColour(gallery, 4)))
    }

    @Test
    fun verticalDragSetsIntensity() {
        val gallery = openGallery()
        val view = gallery.gpuImageView
        // Dragging up by 30% of the screen width raises the intensity by 30 points: 50 becomes 80,
        // shown as "80%" and as 0.8 in the filter while the finger is still down.
        val step = app.screenWidth * 0.3f
        touch(view, MotionEvent.ACTION_DOWN, 100f, 400f)
        touch(view, MotionEvent.ACTION_MOVE, 100f, 400f - step)
        assertEquals(View.VISIBLE, gallery.textViewPercent.visibility)
        assertEquals("80%", gallery.textViewPercent.text.toString())
        assertEquals(0.8f, ReflectionHelpers.getField<Float>(shownGroup(gallery).filters[0], "mIntensity"), 0.001f)
        touch(view, MotionEvent.ACTION_UP, 100f, 400f - step)
        // Lifting the finger hides the percentage and stores the new value in filterIntensity.
        assertEquals(View.INVISIBLE, gallery.textViewPercent.visibility)
        assertEquals(80, ReflectionHelpers.getField<Int>(gallery, "filterIntensity"))

        touch(view, MotionEvent.ACTION_DOWN, 100f, 400f)
        // A second drag of 60 points with no MOVE step would give 140; UP alone applies it, and
        // the value is capped at 100.
        touch(view, MotionEvent.ACTION_UP, 100f, 400f - 2 * step)
        assertEquals(100, ReflectionHelpers.getField<Int>(gallery, "filterIntensity"))
    }

    @Test
    fun saveWritesScansAndCloses() {
        val gallery = openGallery()
        click(gallery.btnSave)
        waitFor { activity.fragmentManager.findFragmentByTag("Gallery") == null }
        // Exactly one file is written, named with eight digits, an underscore, six digits and
        // .jpg, at the picked image's 400 px width.
        val saved = photoDir.listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        assertEquals(400, android.graphics.BitmapFactory.decodeFile(saved.path).width)
        // Walks the whole image table, reading column 1 of each row, to show the saved path was
        // registered with the media store.
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { cursor ->
            assertTrue(generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.any { it == saved.path })
        }
        assertClosedAndCameraBack()
    }

    @Test
    fun saveGoesToTheChosenSdCardFolder() {
        val card = SdCardStandIn.insert()
        File(card, "9CAM").mkdir()
        app.pref!!.sdCard = true
        // Stores the tree's content URI string, the form SettingsDialogTest expects the folder
        // pick to store.
        app.pref!!.sdCardSaveLocation = DocumentFile.fromTreeUri(app, SdCardStandIn.treeUri())!!.uri.toString()
        val gallery = openGallery()
        click(gallery.btnSave)
        waitFor { activity.fragmentManager.findFragmentByTag("Gallery") == null }
        // With the card chosen, the photo lands only in the card's folder and the Pictures folder
        // stays empty.
        val saved = File(card, "9CAM").listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        assertEquals(400, BitmapFactory.decodeFile(saved.path).width)
        assertTrue(photoDir.listFiles().isNullOrEmpty())
        assertClosedAndCameraBack()
    }

    @Test
    fun deleteCloses() {
        click(openGallery().btnDelete)
        assertClosedAndCameraBack()
        assertTrue(photoDir.listFiles().isNullOrEmpty())
    }

    @Test
    fun shareInsertsImageAndOpensChooser() {
        val gallery = openGallery()
        // Sharing goes through a chooser wrapping ACTION_SEND, and its EXTRA_STREAM URI must open
        // through the content resolver and decode as a bitmap.
        click(gallery.btnShare)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertNotNull(app.contentResolver.openInputStream(shared)!!.use { android.graphics.BitmapFactory.decodeStream(it) })
    }

    @Test
    fun watermarkThumbnailAndStripFollowTheirRules() {
        val gallery = openGallery()
        // The mark is 15.4667% of the width, 58:17, a width / 3.625 margin from the bottom right.
        val mark = gallery.drawWaterMark(Size(1000, 800))
        assertEquals(0, Color.alpha(mark.getPixel(500, 400)))
        assertTrue(Color.alpha(mark.getPixel(1000 - 43 - 77, 800 - 43 - 22)) > 0)
        assertEquals(0, Color.alpha(mark.getPixel(1000 - 30, 800 - 20)))

        // The thumbnail's shorter side becomes 60 dp (120 px on this phone).
        val thumbnail = gallery.resizeBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888))
        assertEquals(120 to 160, thumbnail.width to thumbnail.height)

        // A 720 px screen fits 720 / (120 + 18) = 5 cells of 60 dp with 9 dp margins.
        assertEquals(5, gallery.filterLayoutManager.itemsPerPage)
    }
}
