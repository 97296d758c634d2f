/*
 * Shows one bitmap full screen in a dialog, lets the user pick a GPUImage filter from a horizontal
 * strip of thumbnails, set its strength by dragging up or down, and then save, share or discard
 * the filtered picture. The source bitmap lives in the shared Application object as app.bitmap:
 * onStart either uses one already there or opens a content picker whose result fills it.
 * initSelectFilter must run after that, because it builds the thumbnail adapter, layout manager
 * and filter group that the touch and click handlers later read. Every filter change rebuilds the
 * filter group with the chosen filter followed by an optional watermark blend. Closing the dialog
 * tells a registered listener, and destroying it clears app.bitmap.
 */
package com.renredex.ninecam.Fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.app.DialogFragment
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.provider.DocumentFile
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.renredex.ninecam.Activity.CameraActivity
import com.renredex.ninecam.Adapter.FilterLayoutManager
import com.renredex.ninecam.Adapter.FilterRecyclerAdapter
import com.renredex.ninecam.Adapter.RecyclerItemClickListener
import com.renredex.ninecam.Application
import com.renredex.ninecam.R
import com.renredex.ninecam.Utils.GPUImageFilterTools
import com.renredex.ninecam.Utils.Size
import com.renredex.ninecam.Utils.UIUtils
import com.nightonke.wowoviewpager.WoWoUtil

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.Rotation

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as its own click listener for the three buttons and as the GPUImageView save listener,
 * whose callback just dismisses the dialog.
 */
class GalleryDialog : DialogFragment(), SeekBar.OnSeekBarChangeListener, View.OnClickListener, GPUImageView.OnPictureSavedListener {
    companion object {
        val TAG = GalleryDialog::class.java.name

        /**
         * Request code sent with the picker intent in onStart; onActivityResult handles only this
         * code and passes every other code to the superclass.
         */
        var REQUEST_PICK_IMAGE = 1
            private set

    }

    @BindView(R.id.gpuImageView) lateinit var gpuImageView: GPUImageView
    @BindView(R.id.button_save) lateinit var btnSave: ImageView
    @BindView(R.id.button_delete) lateinit var btnDelete: ImageView
    @BindView(R.id.button_share) lateinit var btnShare: ImageView
    @BindView(R.id.recyclerView) lateinit var recyclerView: RecyclerView
    @BindView(R.id.currentImage) lateinit var currentImage: ImageView
    @BindView(R.id.tv_percent) lateinit var textViewPercent: TextView

    lateinit var recyclerAdapter: FilterRecyclerAdapter
    lateinit var filterLayoutManager: FilterLayoutManager

    /**
     * Set through setOnGalleryEventListener; when it is null, dismissing the dialog notifies
     * nobody.
     */
    private var galleryEventListener: GalleryEventListener? = null
    private lateinit var app: Application
    private var gpuImageTools: GPUImageFilterTools? = null
    /**
     * Stays null unless the watermark preference was on when initSelectFilter ran; when present,
     * it is added after the chosen filter so the mark is not filtered itself.
     */
    private var filterMark: GPUImageScreenBlendFilter? = null
    lateinit private var filterGroup: GPUImageFilterGroup
    /**
     * Rebuilt for each new filter in switchFilterTo and fed percentages from 0 to 100 while
     * dragging.
     */
    private lateinit var filterAdjuster: GPUImageFilterTools.Companion.FilterAdjuster

    private var originBitmapHeight: Int = 0
    private var originBitmapWidht: Int = 0
    private var screenW: Int = 1
    private var screenH: Int = 1

    private lateinit var ctx: Context
    private var filterMode: Int = 0
    /**
     * Touch coordinates: the ACTION_DOWN point is the reference that later moves and the release
     * are measured against.
     */
    private var x1: Float = 0f
    private var x2: Float = 0f
    private var y1: Float = 0f
    private var y2: Float = 0f
    /**
     * Committed filter strength from 0 to 100, loaded from preferences and changed only when a
     * drag is released; moves only preview an offset from it.
     */
    private var filterIntensity: Int = 100
    private lateinit var filter: GPUImageFilter
    /**
     * Guards the one-time setup in onStart.
     */
    private var isSetUp = false

    override fun onPictureSaved(uri: Uri?) {
        dialog.dismiss()
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.button_delete -> {
                    dialog.dismiss()
                }

                // Saving runs on a worker thread, so each branch dismisses through runOnUiThread,
                // and a failed write returns early without dismissing.
                R.id.button_save -> {
                    Thread(Runnable {
                        val bitmap = gpuImageView.getGPUImage().bitmapWithFilterApplied
                        if (app.pref!!.sdCard) {
                            // On API 21 and up, the SD card location is a document-tree URI from
                            // preferences, written through DocumentFile rather than a file path.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                                val uriSDCard = Uri.parse(app.pref!!.sdCardSaveLocation)
                                var rootDir = DocumentFile.fromTreeUri(activity, uriSDCard)
                                // Reuses the 9CAM folder under the tree root and creates it only
                                // when it is missing.
                                var folder9CAM = rootDir.findFile("9CAM")
                                if (folder9CAM == null || !folder9CAM.exists()) {
                                    folder9CAM = rootDir.createDirectory("9CAM")
                                }

                                var timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                                val fileOut = folder9CAM.createFile("image/*", "IMG_$timeStamp.jpg")
                                try {
                                    activity.contentResolver.openOutputStream(fileOut.uri).use { out ->
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                                        out!!.flush()
                                    }
                                } catch (e: IOException) {
                                    // The dialog stays open with the picture when it was not written.
                                    e.printStackTrace()
                                    return@Runnable
                                }
                                activity.runOnUiThread({
                                    dismiss()
                                })
                            } else {
                                var timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                                val fileName = "IMG_$timeStamp.jpg"

                                // Before API 21 the app-specific external directories are used;
                                // the second entry, when there is one, is chosen over the primary
                                // one.
                                val fileStoragePath = ContextCompat.getExternalFilesDirs(activity, null)

                                var path = fileStoragePath[0].path + "/" + fileName
                                if (fileStoragePath.size > 1) {
                                    path = fileStoragePath[1].path + "/" + fileName
                                }

                                FileOutputStream(path).use { out ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                                }
                                activity.runOnUiThread({
                                    dismiss()
                                })
                            }
                        } else {
                            // Without the SD card preference, the picture goes to the camera
                            // activity's media file at JPEG quality 80 instead of 70; the dialog
                            // closes only after the media scanner reports the file.
                            val file = (activity as CameraActivity).let { it.getOutputMediaFile(it.MEDIA_TYPE_IMAGE) }!!
                            try {
                                file.parentFile.mkdirs()
                                FileOutputStream(file).use { out ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                                }
                            } catch (e: FileNotFoundException) {
                                // The dialog stays open with the picture when it was not written.
                                e.printStackTrace()
                                return@Runnable
                            }

                            MediaScannerConnection.scanFile(activity,
                                    arrayOf<String>(file.path), null,
                                    object : MediaScannerConnection.OnScanCompletedListener {
                                        override fun onScanCompleted(path: String?, uri: Uri?) {
                                            Log.d(TAG, "AutoSaved... camera turn on : " + uri)
                                            activity.runOnUiThread({
                                                dismiss()
                                            })
                                        }
                                    })
                        }
                    }).start()

                }
                R.id.button_share -> {
                    shareBitmap()
                }
            }

        }

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        TODO("not implemented")
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        TODO("not implemented")
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        TODO("not implemented")
    }

    /**
     * A successful pick loads the chosen image into app.bitmap and builds the filter screen; a
     * cancelled or failed pick closes the dialog, because it has nothing to show.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                app.bitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, data!!.data)
                initSelectFilter(filterMode)
            } else {
                dismiss()
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.gallery_dialog_theme)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater!!.inflate(R.layout.fragment_gallery, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onStart() {
        super.onStart()

        // Window layout and flags are applied on every start, before the one-time guard, so the
        // dialog stays full screen after each restart.
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The application object and context are refreshed on each start, since both are read by
        // the save, share and picker code.
        app = (activity as CameraActivity).applicationContext as Application
        ctx = activity

        // The rest runs once: a restart, such as the return from the picker or the share chooser,
        // keeps the dialog as it was.
        if (isSetUp) return
        isSetUp = true

        screenW = WoWoUtil.getScreenWidth(ctx)
        screenH = WoWoUtil.getScreenHeight(ctx)
        gpuImageTools = GPUImageFilterTools()
        filterGroup = GPUImageFilterGroup()

        currentImage.visibility = View.INVISIBLE

        btnSave.setOnClickListener(this)
        btnDelete.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        // A vertical drag over the picture sets filter strength: an upward drag raises it and a
        // downward drag lowers it, clamped to 0..100.
        gpuImageView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, e: MotionEvent?): Boolean {

                when (e!!.action) {
                    MotionEvent.ACTION_DOWN -> {
                        x1 = e.x
                        y1 = e.y
                    }
                    // On release the drag offset is added to the committed strength and kept. This
                    // happens even on the no-filter cell, whose moves do not preview.
                    MotionEvent.ACTION_UP -> {
                        x2 = e.x
                        y2 = e.y

                        textViewPercent.visibility = View.INVISIBLE

                        // The offset is scaled by screen width: with screenW 1080, a drag up of
                        // 216 px gives deltaY 20, so strength 70 becomes 90; a further drag up of
                        // 540 px would give 50 and clamp at 100.
                        val deltaY = (y1 - y2) / screenW * 100
                        filterIntensity = Math.min(Math.max((filterIntensity + deltaY.toInt()), 0), 100)
                    }
                    // Moves only preview the new strength through setAdjust, and do nothing while
                    // the first cell, the plain GPUImageFilter, is selected.
                    MotionEvent.ACTION_MOVE -> {
                        if (recyclerAdapter.currPosition != 0) {
                            y2 = e.y
                            val deltaY = (y1 - y2) / screenW * 100

                            if (filterAdjuster != null) {
                                val percent = Math.min(Math.max((filterIntensity + deltaY.toInt()), 0), 100)
                                setAdjust(percent)
                            }
                        }
                    }
                    else -> return false
                }

                return true
            }
        })

        // CENTER_INSIDE fits the whole picture inside the view without cropping.
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE)

        // The filter index and strength saved in preferences become the starting selection; the
        // index doubles as the adapter position.
        filterMode = app.pref!!.latestFilter
        filterIntensity = app.pref!!.latestFilterIntensity

        Log.d(TAG, "filterMode : " + filterMode + ", filterIntensity : " + filterIntensity)
        if (app.bitmap != null) {
            initSelectFilter(filterMode)
        } else {
            // With no bitmap held yet, the user picks an image first, and setup resumes in
            // onActivityResult.
            val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
            pickIntent.type = "image/*"

            startActivityForResult(pickIntent, REQUEST_PICK_IMAGE)

        }

    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        app.bitmap = null; // release origin bitmap
    }

    /**
     * Runs for every close path: discard, save, cancelled pick and picture saved.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        if (galleryEventListener != null) {
            galleryEventListener!!.onCloseGalleryEvent()
        }

    }

    /**
     * Returns a new bitmap rotated about its origin with bilinear filtering; for 90 or 270
     * degrees, the width and height of the result swap.
     */
    fun rotate(bitmap: Bitmap, degree: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height

        val mtx = Matrix()
        mtx.setRotate(degree.toFloat())

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
    }

    private fun handleImage(selectedImage: Uri) {
        app.getPathFromUri(selectedImage)
    }

    /**
     * Position 0 maps to a plain GPUImageFilter, which leaves the picture unchanged; any other
     * position asks GPUImageFilterTools for the filter of that type.
     */
    private fun switchFilterTo(position: Int) {
        if (position > 0) {
            filter = GPUImageFilterTools.createFilterForType(app, position)
        } else {
            filter = GPUImageFilter()
        }

        // The group is emptied before adding, so it always holds the selected filter first and
        // then the watermark blend, if one exists.
        filterGroup.filters.clear()
        filterGroup.addFilter(filter)
        if (filterMark != null) {
            filterGroup.addFilter(filterMark)
        }

        gpuImageView.getGPUImage().setFilter(filterGroup)

        // The current strength is applied to the new filter at once, so a filter switch keeps the
        // strength the user chose.
        filterAdjuster = GPUImageFilterTools.Companion.FilterAdjuster(filter)
        filterAdjuster.adjust(filterIntensity)
    }

    /**
     * Builds a transparent overlay the size of the image with the watermark icon in its
     * bottom-right corner; screen blending it onto the picture leaves the transparent areas
     * unchanged. For a width of 1000 px, the mark is about 154.7 by 45.3 px and sits about 42.7 px
     * from the right and bottom edges.
     */
    fun drawWaterMark(size: Size): Bitmap {
        val ratio = (0.154667)
        val widthMark = size.width * ratio
        val heightMark = widthMark * 17 / 58
        val margin = widthMark / 3.625
        val src = BitmapFactory.decodeResource(resources, R.drawable.icon_watermark_copy)
        // ARGB_8888 gives the overlay an alpha channel, so only the icon area differs from the
        // base picture.
        val dest = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val scaledMark = Bitmap.createScaledBitmap(src, widthMark.toInt(), heightMark.toInt(), false)

        val canvas = Canvas(dest)
        canvas.drawBitmap(scaledMark, (size.width - widthMark - margin).toFloat(), (size.height - heightMark - margin).toFloat(), null)

        return dest
    }

    /**
     * Requires app.bitmap to be set, since every size and ratio here is read from it.
     */
    fun initSelectFilter(filterMode: Int) {
        // The watermark overlay is drawn at the full image size so the blend lines up with the
        // picture pixel for pixel.
        if (app.pref!!.mark) {
            filterMark = GPUImageScreenBlendFilter()
            filterMark!!.setRotation(Rotation.NORMAL, false, false)

            filterMark!!.setBitmap(drawWaterMark(Size(app.bitmap!!.width, app.bitmap!!.height)))
        }

        originBitmapWidht = app.bitmap!!.width
        originBitmapHeight = app.bitmap!!.height

        // The view's aspect ratio follows the bitmap, for example 4000 by 3000 gives 1.333.
        gpuImageView.setRatio(app.bitmap!!.width.toFloat() / app.bitmap!!.height)
        gpuImageView.setImage(app.bitmap)

        // how many filter cells fit across the screen
        val itemHeight = UIUtils.dip2px(117)
        val itemWidth = UIUtils.dip2px(60)
        val itemMargin = UIUtils.dip2px(9)
        // Integer division counts whole cells: if dip2px returned 180 and 27, a 1080 px screen
        // would fit 1080 / 207 = 5 cells, which the layout manager receives.
        val cellSize = app.screenWidth / (itemWidth + itemMargin)
        Log.d(TAG, app.screenWidth.toString() + " / " + itemWidth + " + " + itemMargin)
        filterLayoutManager = FilterLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, true, cellSize)

        // Thumbnails are made from a small copy of the picture rather than the full-size bitmap.
        val resizedBitmap = resizeBitmap(app.bitmap!!)
        recyclerAdapter = FilterRecyclerAdapter(app, resizedBitmap, filterMode)
        switchFilterTo(filterMode)
        recyclerView.setLayoutManager(filterLayoutManager)

        recyclerView.setAdapter(recyclerAdapter)

        recyclerView.addOnItemTouchListener(RecyclerItemClickListener(ctx, recyclerView,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onLongItemClick(view: View, position: Int) {

                    }

                    // Moves the selection and swaps the filter. Both the old and the new rows are
                    // refreshed so the highlight moves, then the list scrolls the tapped cell
                    // toward the centre.
                    override fun onItemClick(view: View, position: Int) {
                        Log.d(TAG, "onItemClick : " + position)
                        val prevPosition = recyclerAdapter.currPosition
                        recyclerAdapter.currPosition = position
                        switchFilterTo(position)

                        recyclerAdapter.notifyItemChanged(prevPosition)
                        recyclerAdapter.notifyItemChanged(position)

                        val itemPosition = filterLayoutManager.findLastVisibleItemPosition() - filterLayoutManager.findFirstVisibleItemPosition()
                        val middle = itemPosition / 2
                        recyclerView.smoothScrollToPosition(position)

                        // An offset of half the screen width minus one cell places the cell's left
                        // edge so the cell sits in the middle of the strip.
                        filterLayoutManager.scrollToPositionWithOffset(position, (app.screenWidth - itemWidth) /2)
                        recyclerView.scrollX = middle
                    }

                }))

        Log.d(TAG, "filterMode : " + filterMode + ", position : " + recyclerAdapter.currPosition)
        // Centres the saved filter's cell when the strip first appears.
        filterLayoutManager.scrollToPositionWithOffset(filterMode, (app.screenWidth - itemWidth) /2)


    }

    /**
     * Shows the live percentage label, which a release hides, and applies the value to the current
     * filter.
     */
    private fun setAdjust(percent: Int) {
        Log.d(TAG, "Percent : " + percent)
        textViewPercent.visibility = View.VISIBLE
        textViewPercent.text = "" + percent + "%"
        filterAdjuster.adjust(percent)
        gpuImageView.setImage(app.bitmap)
    }

    /**
     * Scales the picture so its shorter side becomes 60 density-scaled pixels while keeping its
     * proportions: 3000 by 4000 at density 3 gives ratio 0.02 and a 180 by 240 thumbnail source.
     */
    fun resizeBitmap(bitmap: Bitmap): Bitmap {

        val displayMetrics = resources.displayMetrics
        // The ratio is taken from the shorter side, so the longer side ends up at 60 or more
        // before density scaling.
        val ratio = 60f / if (bitmap.width < bitmap.height) bitmap.width else bitmap.height

        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.width * ratio * displayMetrics.density), Math.round(bitmap.height * ratio * displayMetrics.density), false)
    }

    interface GalleryEventListener {
        fun onCloseGalleryEvent()
    }

    fun setOnGalleryEventListener(listener: GalleryEventListener) {
        galleryEventListener = listener
    }

    /**
     * Captures what the view currently renders, filter and watermark included, and shares it
     * through the system chooser.
     */
    private fun shareBitmap() {
        val bitmap = gpuImageView.capture()

        // The capture is stored in MediaStore under the title share, and the content URI string it
        // returns is what the receiving app gets; each share adds one more image to the gallery.
        val bitmapPath = MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, "share", null)

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(bitmapPath))
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

}
