/*
 * Runs a full-screen camera whose preview is drawn through a GPUImage filter chain on a
 * GLSurfaceView, takes filtered photos after a countdown, records filtered video for up to a
 * minute, and shows the newest saved picture as a thumbnail. onCreate builds the GPUImage pipeline
 * and installs orientation and touch listeners; onStart sizes the preview area and has the inner
 * CameraLoader open the camera, and onStop releases it. Horizontal swipes step filterMode through
 * 0..9 and setFilter rebuilds the chain through switchFilterTo; vertical drags change
 * filterIntensity through setAdjust and the current filterAdjuster. filterMode, filterIntensity,
 * rotationMode, canTakePicture and isRecording are shared by most methods and decide the
 * watermark, the shutter icon and whether gestures are handled. In onResume setFilter runs before
 * setAdjust because switchFilterTo is what creates filterAdjuster.
 */
package com.renredex.ninecam.Activity

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.ExifInterface
import android.media.MediaActionSound
import android.media.MediaScannerConnection
import android.net.Uri
import android.opengl.GLException
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.constraint.Guideline
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.provider.DocumentFile
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.dinuscxj.progressbar.CircleProgressBar
import com.renredex.ninecam.Application
import com.renredex.ninecam.Fragment.GalleryDialog
import com.renredex.ninecam.Fragment.SettingsDialog
import com.renredex.ninecam.Fragment.WebViewFragment
import com.renredex.ninecam.R
import com.renredex.ninecam.Utils.AspectRatio
import com.renredex.ninecam.Utils.CameraHelper
import com.renredex.ninecam.Utils.Constants
import com.renredex.ninecam.Utils.GPUImageFilterTools
import com.renredex.ninecam.Utils.NineCamSharedPrefHelper
import com.renredex.ninecam.Utils.Size
import com.renredex.ninecam.Utils.StorageUtils
import com.renredex.ninecam.Utils.UIUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.makeramen.roundedimageview.RoundedImageView
import com.nightonke.wowoviewpager.WoWoUtil

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.IntBuffer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.TreeSet

import javax.microedition.khronos.opengles.GL10

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter
import jp.co.cyberagent.android.gpuimage.Rotation
import jp.wasabeef.blurry.Blurry

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Also serves as the layout-change listener that records the camera view's size and as the sensor
 * listener whose accelerometer events trigger autofocus when the phone moves.
 */
class CameraActivity : Activity(), View.OnLayoutChangeListener, SensorEventListener {

    @BindView(R.id.activity_camera)
    lateinit var parent: ViewGroup
    @BindView(R.id.cameraParentPhoto)
    lateinit var cameraParent: ConstraintLayout
    @BindView(R.id.btn_featured)
    lateinit var btnFeatured: ImageButton
    @BindView(R.id.btn_imagepicker)
    lateinit var btnImagePicker: RoundedImageView
    @BindView(R.id.record_progress)
    lateinit var recordProgress: CircleProgressBar
    @BindView(R.id.btn_shutter)
    lateinit var btnShutter: ImageButton
    @BindView(R.id.camera)
    lateinit var cameraView: GLSurfaceView
    @BindView(R.id.btn_mode)
    lateinit var btnMode: ImageButton
    @BindView(R.id.btn_flip)
    lateinit var btnFlip: ImageButton
    @BindView(R.id.controlConstraintLayout)
    lateinit var constraintsLayout: ConstraintLayout
    @BindView(R.id.tv_timer)
    lateinit var timerText: TextView
    @BindView(R.id.btn_option)
    lateinit var btnOption: ImageButton
    /**
     * Receives a frozen preview frame while the screen is blurred during a photo capture; stopBlur
     * clears it again.
     */
    @BindView(R.id.cameraStill)
    lateinit var cameraStill: ImageView

    /**
     * Its guidePercent is computed in onCreate so the area above it is four thirds of the screen
     * width tall; updateCamera ends the photo-mode preview at this line.
     */
    @BindView(R.id.captureGuideLine)
    lateinit var captureGuideLine: Guideline

    @BindView(R.id.tv_intensity)
    lateinit var intensity: TextView
    @BindView(R.id.tv_filterName)
    lateinit var filterName: TextView

    @BindView(R.id.btn_still)
    lateinit var btnStill: ImageButton

    @BindView(R.id.gridlayout)
    lateinit var gridLayout: ConstraintLayout

    /**
     * Holds the focus marker images that addFocusOnSurfaceView adds for each tap-to-focus.
     */
    @BindView(R.id.focus_layer)
    lateinit var focusLayer: FrameLayout

    /**
     * Cast from applicationContext in onCreate; most methods use it with !!, so they rely on
     * onCreate having run.
     */
    var app: Application? = null

    var mCtx: Context? = null

    lateinit var firebaseAnlytics: FirebaseAnalytics

    lateinit var camera: CameraLoader

    var pref: NineCamSharedPrefHelper? = null

    /**
     * takePicture passes the shutter callback to the camera only when this is true.
     */
    private var useBlur = false
    private var useFlash = false
    /**
     * Filled from the flash preference in checkSettings and set to true by setUpCamera when the
     * camera lists FLASH_MODE_ON.
     */
    private var canFlash = false
    /**
     * Width and height of the view that last reported a layout change to onLayoutChange.
     */
    private var mCameraWidth = 0
    private var mCameraHeight = 0
    /**
     * Set when a tap-to-focus starts and cleared in its autofocus callback, so taps during a focus
     * run are ignored.
     */
    private var isFocusing = false
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; a second press
     * while it is set closes the activity.
     */
    private var mDoubleBackToExitPressedOnce = false

    companion object {

        val TAG: String = CameraActivity::class.java.name

        val CAMERA_PHOTO_MODE = 0
        val CAMERA_VIDEO_MODE = 1

        /**
         * Filter indices used by swipes, the shutter icon and the ring color; swiping wraps
         * between 0 and 9, and 0 shows the preview without a filter.
         */
        val FILTER_MODE_0 = 0
        val FILTER_MODE_1 = 1
        val FILTER_MODE_2 = 2
        val FILTER_MODE_3 = 3
        val FILTER_MODE_4 = 4
        val FILTER_MODE_5 = 5
        val FILTER_MODE_6 = 6
        val FILTER_MODE_7 = 7
        val FILTER_MODE_8 = 8
        val FILTER_MODE_9 = 9

        /**
         * Rotations in degrees; the same value feeds the button RotateAnimations,
         * Camera.Parameters.setRotation, setDisplayOrientation and the watermark rotation.
         */
        val TOP = 0
        val TOPLEFT = 90
        val TOPBOTTM = 180
        val TOPRIGHT = 270

        val REQUEST_PICK_IMAGE = 1

        /** The longest video one press of the shutter records. */
        val MAX_RECORDING_MILLIS = 60000L

    }

    /**
     * Current UI rotation chosen by the orientation listener in onCreate; read when building the
     * watermark and when taking a picture.
     */
    var rotationMode: Int = TOP

    var cameraMode: Int = CAMERA_PHOTO_MODE

    /**
     * Replaced in onResume by the filter saved in preferences; onPause and the capture paths save
     * it back.
     */
    var filterMode: Int = FILTER_MODE_9

    /**
     * Percentage from 0 to 100; the touch handler clamps every committed value to that range.
     */
    var filterIntensity = 100

    /**
     * Buffers reused by SensorManager.getRotationMatrix in onSensorChanged instead of allocating
     * on every event.
     */
    private val rotationMatrix = FloatArray(9)
    private val inclinationMatrix = FloatArray(9)

    lateinit var cameraHelper: CameraHelper
    private var gpuImageFilterTools: GPUImageFilterTools? = null
    /**
     * Created by switchFilterTo for the newest filter; setAdjust and the intensity drag act on
     * whatever filter it wraps.
     */
    lateinit var filterAdjuster: GPUImageFilterTools.Companion.FilterAdjuster
    /**
     * The filter chosen by filterMode, or null while filter 0 is active.
     */
    private var filter: GPUImageFilter? = null
    private var filterGroup: GPUImageFilterGroup? = null
    /**
     * Screen-blend filter that lays the watermark bitmap over the frame; built only while
     * recording or during a photo countdown with the watermark preference on.
     */
    private var filterMark: GPUImageScreenBlendFilter? = null
    private lateinit var galleryDialog: GalleryDialog

    private var isRecording = false

    private lateinit var markBitmap: Bitmap
    /**
     * Owns the rendering of camera frames to cameraView; its filter is replaced each time
     * setFilter or the recording setup runs.
     */
    lateinit var gpuImage: GPUImage
    /**
     * switchFilterTo replaces this with a fresh writer at the end of each new filter group, so the
     * reference is valid only for the group installed last.
     */
    lateinit var movieWriter: GPUImageMovieWriter

    /**
     * Cloned from the activity layout in onCreate; updateCamera edits cameraParent's connections
     * in it and applies the result to the root layout.
     */
    private val constraintSet = ConstraintSet()

    /**
     * Touch position at ACTION_DOWN (x1, y1) and at the latest move or release (x2, y2), compared
     * to tell swipes, drags and taps apart.
     */
    private var x1 = 0f
    private var y1 = 0f
    private var x2 = 0f
    private var y2 = 0f

    /**
     * False from the start of a photo countdown; onResume and closing the gallery set it back to
     * true. While false, touch gestures and motion-triggered autofocus are ignored.
     */
    var canTakePicture = true

    /**
     * Real screen size is stored in onCreate before any code divides by it.
     */
    var screenW = 1
    var screenH = 1
    private var current_rotation: Int = 0
    private var canMuteShutter = true

    /**
     * The first accelerometer sample only records mLastX/Y/Z as a baseline, so it never counts as
     * movement.
     */
    private var mInitialized: Boolean = false
    private var mLastX: Float = 0f
    private var mLastY: Float = 0f
    private var mLastZ: Float = 0f

    private var density = 1.0f
    private var pixelRatio = 0

    /**
     * Running recording timer; shutterShot calls its onFinish directly to stop early.
     */
    var countTimer: CountDownTimer? = null
    private lateinit var oel: OrientationEventListener
    var snapshot: Bitmap? = null

    private var previewSize: Size? = null

    private var sensorManager: SensorManager? = null
    private var accelerometerSensor: Sensor? = null

    private var sutterSound: MediaActionSound? = null

    /**
     * Handed to Camera.takePicture only when useBlur is true.
     */
    private val shutterCallback: Camera.ShutterCallback = ShutterCallbackObject

    /**
     * Order matters: the layout must be inflated before ButterKnife binds views, and the
     * guideline, GPUImage and CameraLoader must exist before onStart calls updateCamera.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_camera)

        ButterKnife.bind(this)

        // Captures the layout's constraints so updateCamera can rewire cameraParent later.
        constraintSet.clone(this, R.layout.activity_camera)

        firebaseAnlytics = FirebaseAnalytics.getInstance(this)

        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        screenW = WoWoUtil.getScreenWidth(this)
        screenH = WoWoUtil.getScreenHeight(this)

        // Places the guideline at a 4:3 height for the screen width; with 1080x1920 the height is
        // 1440 and guidePercent is 1440/1920 = 0.75.
        val lp = captureGuideLine.layoutParams as ConstraintLayout.LayoutParams
        val height = screenW.toFloat() * 4 / 3
        lp.guidePercent = height / screenH
        captureGuideLine.layoutParams = lp

        val metrics: DisplayMetrics = resources.displayMetrics
        density = metrics.density

        app = applicationContext as Application

        mCtx = this

        pref = NineCamSharedPrefHelper.getInstance(applicationContext)

        app!!.screenWidth = screenW
        app!!.screenHeight = screenH

        findViewById<CircleProgressBar>(R.id.record_progress).progress = 0

        cameraView.addOnLayoutChangeListener(this)

        // CENTER_CROP fills the view with the camera frame and crops the overflow instead of
        // letting it letterbox.
        gpuImage = GPUImage(this)
        gpuImage.setGLSurfaceView(cameraView)
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_CROP)

        // A bare movie writer is the first filter; setFilter in onResume replaces it with a full
        // filter group.
        movieWriter = GPUImageMovieWriter()
        gpuImage.setFilter(movieWriter)

        gpuImageFilterTools = GPUImageFilterTools()

        cameraHelper = CameraHelper(this)

        camera = CameraLoader()

        btnStill.visibility = INVISIBLE

        intensity.visibility = INVISIBLE
        filterName.visibility = INVISIBLE

        btnImagePicker.setScaleType(ImageView.ScaleType.CENTER_CROP)

        // Controls that turn with the device when the orientation listener fires.
        val views = listOf(btnFeatured, btnImagePicker, recordProgress, btnShutter, btnMode, btnFlip)
        oel = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return

                // The control bar height is a quarter of the screen width in every orientation.
                val wh = screenW / 4
                // && binds tighter than ||, so upright means above 330, between 150 and 210, or
                // below 30 degrees; for example 10 and 180 give TOP, 90 gives TOPLEFT and 270
                // gives TOPRIGHT.
                val notTilt = orientation > 360 - 30 || orientation < 360 - 150 && orientation > 180 - 30 || orientation < 180 - 150

                when (notTilt) {
                    true -> {
                        // rotationMode is updated before rotationView runs, and rotationView
                        // animates from its argument to rotationMode; here both are TOP, so each
                        // view is held at that angle by fillAfter.
                        rotationMode = TOP
                        views.forEach {
                            rotationView(it, TOP)
                        }
                        val lp = constraintsLayout.layoutParams as ConstraintLayout.LayoutParams
                        lp.height = wh

                        // Reassigning the same text makes the TextView request a new layout, which
                        // applies the changed vertical bias.
                        val tv = findViewById<TextView>(R.id.tv_timer)
                        (tv.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.5f
                        tv.text = tv.text

                        val bi = findViewById<TextView>(R.id.tv_intensity)
                        (bi.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.5f
                        bi.text = bi.text

                        val fn = findViewById<TextView>(R.id.tv_filterName)
                        (fn.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.55f
                        fn.text = fn.text
                    }
                    false -> {
                        // Orientations in (0, 180) tilt one way and get TOPLEFT (90); the rest of
                        // the tilted range gets TOPRIGHT (270).
                        if (orientation > 0 && orientation < 180) {
                            rotationMode = TOPLEFT
                            views.forEach {
                                rotationView(it, TOPLEFT)
                            }
                            val lp = constraintsLayout.layoutParams as ConstraintLayout.LayoutParams
                            lp.height = wh

                            val tv = findViewById<TextView>(R.id.tv_timer)
                            (tv.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.45f
                            tv.text = tv.text

                            val bi = findViewById<TextView>(R.id.tv_intensity)
                            (bi.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.45f
                            bi.text = bi.text

                            val fn = findViewById<TextView>(R.id.tv_filterName)
                            (fn.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.5f
                            fn.text = fn.text
                        } else {
                            rotationMode = TOPRIGHT
                            views.forEach {
                                rotationView(it, TOPRIGHT)
                            }
                            val lp = constraintsLayout.layoutParams as ConstraintLayout.LayoutParams
                            lp.height = wh

                            val tv = findViewById<TextView>(R.id.tv_timer)
                            (tv.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.46f
                            tv.text = tv.text

                            val bi = findViewById<TextView>(R.id.tv_intensity)
                            (bi.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.46f
                            bi.text = bi.text

                            val fn = findViewById<TextView>(R.id.tv_filterName)
                            (fn.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.51f
                            fn.text = fn.text
                        }
                    }
                }
            }
        }
        // Disabled again in onDestroy.
        oel.enable()

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // May be null on a device without an accelerometer; onResume registers the listener only
        // when it exists.
        accelerometerSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // Gestures are handled only while a photo can be taken and nothing is recording; otherwise
        // the listener returns false and leaves the event unhandled.
        cameraView.setOnTouchListener { v, event ->
            val deltaThreshold = 10                   // Distance before recognise as a move
            val deltaFilterThreshold = 100             // Distance before recognise as a filter change

            if(canTakePicture && !isRecording) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        x1 = event.x
                        y1 = event.y
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_UP -> {
                        Log.d(TAG, "MotionEvent.ACTION_UP")
                        x2 = event.x
                        y2 = event.y

                        val deltaX = x1 - x2
                        var deltaY = y1 - y2

                        // A swipe must move more than 100 px and more horizontally than
                        // vertically. deltaX is start minus end, so a finger from x=100 to x=400
                        // gives -300 and selects the next filter.
                        if (Math.abs(deltaY) < Math.abs(deltaX) && Math.abs(deltaX) > deltaFilterThreshold) {
                            if (deltaX < -deltaThreshold) {
                                // Left to right swipe action
                                Log.d(TAG, "Filter +")
                                // Change the filter next
                                filterMode++
                                filterMode = Math.abs(filterMode % 10)
                                setFilter()
                            } else if (deltaX > deltaThreshold) {
                                // Right to left swipe action
                                // Change the filter before
                                Log.d(TAG, "Filter -")
                                filterMode--
                                filterMode = abs((filterMode + 10) % 10)
                                setFilter()
                            }
                        } else if (camera.mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                                && intensity.visibility == INVISIBLE) {
                            // touch 2 focus
                            Log.d(TAG, "touch Focus")
                            touchFocus(x2.toInt(), y2.toInt())
                        }

                        if (intensity.visibility == VISIBLE) app!!.fadeAnimation(intensity, true, null)

                        // The vertical distance is scaled to percent of the screen width; with
                        // screenW = 1080, an upward drag of 540 px adds 50. This runs on every
                        // release, so a tap or swipe also commits its small vertical drift.
                        deltaY = (y1 - y2) / screenW * 100

                        filterIntensity = min(max(filterIntensity + deltaY.toInt(), 0), 100)

                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        x2 = event.x
                        y2 = event.y

                        val deltaX = x1 - x2
                        var deltaY = y1 - y2

                        // The intensity label appears once the drag is more vertical than
                        // horizontal and longer than 10 px.
                        if (intensity.visibility == INVISIBLE)
                            if (abs(deltaX) < abs(deltaY) && abs(deltaY) > deltaThreshold) {
                                intensity.clearAnimation()
                                intensity.visibility = VISIBLE
                            }

                        // During the drag the filter is previewed at the start intensity plus the
                        // drag, without changing filterIntensity; the release commits it. With
                        // filter 0 or a mostly horizontal drag the label is hidden instead.
                        if (filterMode != FILTER_MODE_0 && abs(deltaX) < abs(deltaY) && (intensity.visibility == VISIBLE)) {
                            filterName.visibility = INVISIBLE
                            y2 = event.y

                            deltaY = (y1 - y2) / screenW * 100
                            setAdjust(min(max(filterIntensity + deltaY.toInt(), 0), 100))
                        } else
                            intensity.visibility = INVISIBLE

                        return@setOnTouchListener true
                    }
                }
            }
            return@setOnTouchListener false
        }

        showFeedbackDialog()
    }

    /**
     * Restores the saved filter and intensity each time the activity returns; setFilter must come
     * before setAdjust because it creates filterAdjuster.
     */
    override fun onResume() {
        super.onResume()

        btnOption.isEnabled = true

        getThumbnail()

        filterMode = app!!.pref!!.latestFilter
        filterIntensity = app!!.pref!!.latestFilterIntensity

        setFilter()
        setAdjust(filterIntensity)

        canTakePicture = true

        checkSettings()

        if(accelerometerSensor != null)
            // Re-registers motion autofocus; onPause, onStop and touchFocus unregister it.
            sensorManager!!.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
    }

    /**
     * A recording in progress is stopped here, and the filter state is saved so onResume can
     * restore it.
     */
    override fun onPause() {

        if (sensorManager != null) sensorManager!!.unregisterListener(this)

        if (isRecording) {
            movieWriter.stopRecording()
        }

        app!!.pref!!.latestFilter = filterMode
        app!!.pref!!.latestFilterIntensity = filterIntensity

        super.onPause()
    }

    /**
     * updateCamera runs first to size the preview; on the first start CameraLoader has no
     * parameters yet, so its size update does nothing and setUpCamera repeats it after opening the
     * camera.
     */
    override fun onStart() {
        super.onStart()

        updateCamera()
        camera.onResume()
        // Location updates are requested only when the location preference is on; onStop removes
        // them.
        if (app!!.pref!!.location) app!!.requestLocation()
    }

    override fun onStop() {
        super.onStop()

        // The camera and the location updates are released whenever the activity stops; onStart
        // asks for them again.
        camera.onPause()
        app!!.removeLocation()
        if (sensorManager != null) sensorManager!!.unregisterListener(this)
    }

    override fun onDestroy() {
        oel.disable()
        super.onDestroy()
    }

    /**
     * Routes the back key through onBackPressed so the double-press rule applies.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The first press shows a toast and arms the flag for two seconds; a second press within that
     * time releases the camera and finishes.
     */
    override fun onBackPressed() {
        if (mDoubleBackToExitPressedOnce) {
            super.onBackPressed()
            camera.onPause()
            finish()
            return
        } else {
            mDoubleBackToExitPressedOnce = true
            Toast.makeText(this, R.string.msg_camera_act_press_back_again_exit, Toast.LENGTH_SHORT).show()
        }

        Handler().postDelayed({ mDoubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * The camera is released while the settings dialog is open and the option button stays
     * disabled until the dialog reports back.
     */
    @OnClick(R.id.btn_option)
    fun showSettings() {

        btnOption.isEnabled = false

        camera.onPause()

        val settingsDialog = SettingsDialog()
        settingsDialog.show(fragmentManager, "Settings")

        settingsDialog.setOnSettingEventListener(object : SettingsDialog.SettingEventListener {
            override fun onSettingEvent() {
                btnOption.isEnabled = true

                // After onPause mCameraInstance is null, so the safe call yields null and the
                // camera is reopened.
                if (camera.mCameraInstance?.parameters == null) {
                    camera.onResume()
                }

                checkSettings()
            }
        })
    }

    @OnClick(R.id.btn_featured)
    fun showFeatured() {
        MaterialDialog.Builder(this)
                .content(R.string.featured_select)
                .negativeText(R.string.button_ok)
                .onNegative(ShowFeaturedObject)
                .theme(Theme.LIGHT)
                .show()
    }

    /**
     * Saves the filter state and releases the camera before the gallery opens; closing the gallery
     * reopens the camera, refreshes the thumbnail and allows capture again.
     */
    @OnClick(R.id.btn_imagepicker)
    fun showImagePlicker() {

        app!!.bitmap = null

        app!!.pref!!.latestFilter = filterMode
        app!!.pref!!.latestFilterIntensity = filterIntensity

        camera.onPause()

        galleryDialog = GalleryDialog()
        galleryDialog.show(fragmentManager, "Gallery")

        galleryDialog.setOnGalleryEventListener(object : GalleryDialog.GalleryEventListener {
            override fun onCloseGalleryEvent() {
                if (camera.mCameraInstance?.parameters == null) {
                    camera.onResume()
                }

                getThumbnail()

                canTakePicture = true
            }
        })
    }

    /**
     * In photo mode it disables the controls and starts the countdown from the timer preference;
     * in video mode each press toggles recording.
     */
    @OnClick(R.id.btn_shutter)
    fun shutterShot() {

        Log.d(TAG, "shutterShot")

        if (cameraMode == CAMERA_PHOTO_MODE) {

            if (canTakePicture) {
                enableItems(false)
                timerCounting(app!!.pref!!.timer)
            }
        } else if (cameraMode == CAMERA_VIDEO_MODE) {
            if (isRecording) {
                isRecording = false
                // Calling onFinish directly runs the same stop path as the timer running out:
                // cancel, stop the writer and restore the controls.
                if (countTimer != null) countTimer!!.onFinish()
            } else {
                // isRecording is set before setFilter so switchFilterTo adds the watermark and
                // shutterResID picks the stop icon.
                isRecording = true
                setFilter()

                runOnUiThread {
                    val option = findViewById<ImageButton>(R.id.btn_shutter)
                    option.setImageResource(shutterResID())
                    btnStill.visibility = VISIBLE

                    btnFeatured.visibility = INVISIBLE
                    btnImagePicker.visibility = INVISIBLE
                    btnMode.visibility = INVISIBLE
                    btnFlip.visibility = INVISIBLE
                }

                // The recording's timer drives the progress ring and, when the time is up or the
                // shutter stops it, ends the recording and restores the controls.
                countTimer = object : CountDownTimer(MAX_RECORDING_MILLIS, 100) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Elapsed time as a percentage: with 45000 ms left, (60000 - 45000) * 100
                        // / 60000 = 25.
                        recordProgress.progress = ((MAX_RECORDING_MILLIS - millisUntilFinished) * 100 / MAX_RECORDING_MILLIS).toInt()
                    }

                    override fun onFinish() {
                        cancel()
                        isRecording = false
                        movieWriter.stopRecording()
                        recordProgress.progress = 0
                        btnShutter.setImageResource(shutterResID())
                        btnStill.visibility = INVISIBLE
                        listOf(btnFeatured, btnImagePicker, btnMode, btnFlip).forEach { it.visibility = VISIBLE }
                        // Rebuilds the preview chain for the current filter now that recording has
                        // stopped, which drops the watermark and resets the shutter icon.
                        setFilter()
                    }
                }.start()

                // After a 500 ms delay a new filter is built and set on both the writer and the
                // preview at the saved intensity, recording starts into a new VID file, the
                // watermark is added to the group when enabled, and the group becomes the writer's
                // filter.
                UIUtils.postDelayed(Runnable {
                    val filter = GPUImageFilterTools.createFilterForType(app!!, filterMode)

                    movieWriter.setFilter(filter)
                    gpuImage.setFilter(filter)

                    filterAdjuster = GPUImageFilterTools.Companion.FilterAdjuster(filter)
                    filterAdjuster.adjust(filterIntensity)

                    movieWriter.setImageOrientation(rotationMode)

                    movieWriter.startRecording(getOutputMediaFile(MEDIA_TYPE_VIDEO).toString())

                    if (app!!.pref!!.mark) {
                        filterMark = GPUImageScreenBlendFilter()

                        // The watermark bitmap follows the frame's rotation: for 90 and 270
                        // degrees the preview width and height are swapped so the bitmap matches
                        // the rotated frame.
                        if (rotationMode == TOP) {
                            filterMark!!.setRotation(Rotation.NORMAL, false, true)
                            markBitmap = drawWaterMark(Size(camera.previewWidth,camera.previewHeight))
                            filterMark!!.setBitmap(markBitmap)
                        } else if (rotationMode == TOPRIGHT) {
                            filterMark!!.setRotation(Rotation.ROTATION_90, false, true)
                            markBitmap = drawWaterMark(Size(camera.previewHeight,camera.previewWidth))
                            filterMark!!.setBitmap(markBitmap)
                        } else if (rotationMode == TOPLEFT) {
                            filterMark!!.setRotation(Rotation.ROTATION_270, false, true)
                            markBitmap = drawWaterMark(Size(camera.previewHeight,camera.previewWidth))
                            filterMark!!.setBitmap(markBitmap)
                        }else if (rotationMode == TOPBOTTM) {
                            filterMark!!.setRotation(Rotation.ROTATION_180, false, true)
                            markBitmap = drawWaterMark(Size(camera.previewWidth,camera.previewHeight))
                            filterMark!!.setBitmap(markBitmap)
                        }

                        filterGroup!!.addFilter(filterMark)
                    }

                    movieWriter.setFilter(filterGroup!!)
                }, 500L)
            }
        }
    }

    /**
     * Works only while recording: the current GL frame becomes the picker thumbnail and is saved
     * as an 80-quality JPEG in a new IMG file, which the media scanner is then asked to index.
     */
    @OnClick(R.id.btn_still)
    fun stillShot() {
        if (isRecording) {
            captureBitmap(object : BitmapReadyCallbacks {
                override fun onBitmapReady(bitmap: Bitmap) {
                    btnImagePicker.setImageBitmap(bitmap)

                    val pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE)!!
                    try {
                        pictureFile.parentFile.mkdirs()
                        FileOutputStream(pictureFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                        MediaScannerConnection.scanFile(this@CameraActivity, arrayOf(pictureFile.toString()), null, null)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Enables or disables the five main controls together; the capture and mode paths use it to
     * block input while busy.
     */
    fun enableItems(enable: Boolean) {
        btnFeatured.isEnabled = enable
        btnImagePicker.isEnabled = enable
        btnShutter.isEnabled = enable
        btnFlip.isEnabled = enable
        btnMode.isEnabled = enable
    }

    /**
     * Counts down by recursion: each call shows the number, fades it and calls itself with one
     * less when the fade ends. With sec = 3 it shows 3, 2 and 1, then takes the picture; sec = 0
     * takes it at once.
     */
    fun timerCounting(sec: Int) {
        // canTakePicture goes false before setFilter so the rebuilt group includes the watermark
        // for the photo.
        canTakePicture = false

        setFilter()

        var count = sec
        timerText.text = count.toString()
        timerText.visibility = VISIBLE

        if (count > 0) {
            app!!.timerFadeAnimation(timerText, true, object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    count--
                    timerCounting(count)
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
        } else {
            timerText.text = ""
            timerText.visibility = INVISIBLE

            takePicture()
        }
    }

    /**
     * Grabs the current preview frame on the GL thread and passes it to ChangeModeCallbacks.
     */
    @OnClick(R.id.btn_mode)
    fun changeMode() {
        captureBitmap(ChangeModeCallbacks(this))
    }

    /**
     * Grabs the current preview frame on the GL thread and passes it to CameraFacingCallbacks.
     */
    @OnClick(R.id.btn_flip)
    fun cameraFacing() {
        captureBitmap(CameraFacingCallbacks(this))
    }

    /**
     * Video mode stretches the camera area to the whole root layout; photo mode ends it at the
     * guideline. The resulting size is used for the watermark and handed to CameraLoader for
     * picture-size selection.
     */
    fun updateCamera() {
        // Registers this activity so onLayoutChange records the laid-out size.
        cameraParent.addOnLayoutChangeListener(this)

        val cWidth = screenW
        var cHeight = screenH

        if(cameraMode == CAMERA_VIDEO_MODE) {
            val layout = findViewById<ConstraintLayout>(R.id.activity_camera)

            constraintSet.connect(cameraParent.id, ConstraintSet.LEFT, layout.id, ConstraintSet.LEFT)
            constraintSet.connect(cameraParent.id, ConstraintSet.TOP, layout.id, ConstraintSet.TOP)
            constraintSet.connect(cameraParent.id, ConstraintSet.RIGHT, layout.id, ConstraintSet.RIGHT)
            constraintSet.connect(cameraParent.id, ConstraintSet.BOTTOM, layout.id, ConstraintSet.BOTTOM)

            constraintSet.applyTo(layout)
        }else {
            val layout = findViewById<ConstraintLayout>(R.id.activity_camera)
            val lp = captureGuideLine.layoutParams as ConstraintLayout.LayoutParams
            // The photo-mode height is the screen height times the guideline percent; 1920 * 0.75
            // gives 1440.
            cHeight  = Math.round(cHeight * lp.guidePercent)
            Log.d(TAG, "height : ${cHeight}, percent : ${lp.guidePercent}")
            constraintSet.connect(cameraParent.id, ConstraintSet.LEFT, layout.id, ConstraintSet.LEFT)
            constraintSet.connect(cameraParent.id, ConstraintSet.TOP, layout.id, ConstraintSet.TOP)
            constraintSet.connect(cameraParent.id, ConstraintSet.RIGHT, layout.id, ConstraintSet.RIGHT)
            constraintSet.connect(cameraParent.id, ConstraintSet.BOTTOM, captureGuideLine.id, ConstraintSet.TOP)

            constraintSet.applyTo(layout)
        }

        markBitmap = drawWaterMark(Size(cWidth,cHeight))

        setFilter()

        camera.previewWidth = cWidth
        camera.previewHeight = cHeight
        camera.updateCameraSize()
    }

    /**
     * Returns a transparent bitmap of the given size with the watermark drawable scaled into its
     * bottom-right corner, for the screen-blend filter.
     */
    fun drawWaterMark(size: Size):Bitmap {
        //Water mark
        Log.d(TAG, "drawWaterMark : ${size}")

        // Mark size scales with the shorter side and keeps a 58:17 width to height ratio; for
        // 1080x1440, markWidth is about 167.04, markHeight about 48.96 and the margin about 46.08.
        val min = if(size.width < size.height) size.width else size.height
        val markWidth = min * 0.154667
        val markHeight = 17.0 * markWidth / 58.0
        val markMargin = markWidth / 3.625

        val mark = BitmapFactory.decodeResource(resources, R.drawable.icon_watermark_copy)

        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val markbitmap = Bitmap.createScaledBitmap(mark, markWidth.toInt(), markHeight.toInt(), false)

        // With those numbers the mark is drawn at about (866.88, 1344.96); the scaled bitmap
        // itself is truncated to 167x48.
        Canvas(bitmap).drawBitmap(markbitmap,(size.width - markWidth - markMargin).toFloat(),(size.height - markHeight - markMargin).toFloat(), null)
        return bitmap
    }

    /*
    * Rotates the GUI
    *
    * @param view is the current button
    * @param degree is the rotation the animation starts from
    */
    fun rotationView(view: View, degree: Int) {
        // When the two angles are 270 apart, one end is rewritten as -90 so the turn is 90
        // degrees: from 270 to TOP animates -90 to 0, and from TOP to 270 animates 0 to -90.
        var mDegree: Int = degree
        var mRotationMode: Int = rotationMode
        val diff = abs(mDegree - mRotationMode)

        if (diff == 270) {
            if (mRotationMode == TOPRIGHT) {
                mRotationMode = -90
            } else if (mRotationMode == TOP) {
                mDegree = -90
            }
        }

        val an = RotateAnimation(mDegree.toFloat(),mRotationMode.toFloat(), Animation.RELATIVE_TO_SELF,0.5f,
                Animation.RELATIVE_TO_SELF,0.5f)

        // fillAfter keeps the view at the end angle after the 300 ms animation ends.
        an.duration = 300
        an.repeatCount = 0
        an.repeatMode = Animation.REVERSE
        an.fillAfter = true

        view.startAnimation(an)
    }

    // shutter button drawable for the current mode and filter
    fun shutterResID(): Int {

        // btn_camera_9 is the fallback for a filterMode outside 0..9 or a mode other than photo
        // and video.
        var resId = R.drawable.btn_camera_9

        if (cameraMode == CAMERA_PHOTO_MODE) {
            when (filterMode) {
                FILTER_MODE_0 -> resId = R.drawable.btn_camera_0
                FILTER_MODE_1 -> resId = R.drawable.btn_camera_1
                FILTER_MODE_2 -> resId = R.drawable.btn_camera_2
                FILTER_MODE_3 -> resId = R.drawable.btn_camera_3
                FILTER_MODE_4 -> resId = R.drawable.btn_camera_4
                FILTER_MODE_5 -> resId = R.drawable.btn_camera_5
                FILTER_MODE_6 -> resId = R.drawable.btn_camera_6
                FILTER_MODE_7 -> resId = R.drawable.btn_camera_7
                FILTER_MODE_8 -> resId = R.drawable.btn_camera_8
                FILTER_MODE_9 -> resId = R.drawable.btn_camera_9
            }
        } else if (cameraMode == CAMERA_VIDEO_MODE) {
            // While recording the icon shows a stop button in the filter's color.
            if (isRecording) {
                when (filterMode) {
                    FILTER_MODE_0 -> resId = R.drawable.btn_0_stop
                    FILTER_MODE_1 -> resId = R.drawable.btn_1_stop
                    FILTER_MODE_2 -> resId = R.drawable.btn_2_stop
                    FILTER_MODE_3 -> resId = R.drawable.btn_3_stop
                    FILTER_MODE_4 -> resId = R.drawable.btn_4_stop
                    FILTER_MODE_5 -> resId = R.drawable.btn_5_stop
                    FILTER_MODE_6 -> resId = R.drawable.btn_6_stop
                    FILTER_MODE_7 -> resId = R.drawable.btn_7_stop
                    FILTER_MODE_8 -> resId = R.drawable.btn_8_stop
                    FILTER_MODE_9 -> resId = R.drawable.btn_9_stop
                }
            } else {
                when (filterMode) {
                    FILTER_MODE_0 -> resId = R.drawable.btn_video_0
                    FILTER_MODE_1 -> resId = R.drawable.btn_video_1
                    FILTER_MODE_2 -> resId = R.drawable.btn_video_2
                    FILTER_MODE_3 -> resId = R.drawable.btn_video_3
                    FILTER_MODE_4 -> resId = R.drawable.btn_video_4
                    FILTER_MODE_5 -> resId = R.drawable.btn_video_5
                    FILTER_MODE_6 -> resId = R.drawable.btn_video_6
                    FILTER_MODE_7 -> resId = R.drawable.btn_video_7
                    FILTER_MODE_8 -> resId = R.drawable.btn_video_8
                    FILTER_MODE_9 -> resId = R.drawable.btn_video_9
                }
            }
        }
        return resId
    }

    // progress color for the current filter
    fun shutterColor(): Int {

        // White is the fallback for a filterMode outside 0..9.
        var color = Color.WHITE
        when (filterMode) {
            FILTER_MODE_0 -> color = ResourcesCompat.getColor(resources, R.color.filter_0, null)
            FILTER_MODE_1 -> color = ResourcesCompat.getColor(resources, R.color.filter_1, null)
            FILTER_MODE_2 -> color = ResourcesCompat.getColor(resources, R.color.filter_2, null)
            FILTER_MODE_3 -> color = ResourcesCompat.getColor(resources, R.color.filter_3, null)
            FILTER_MODE_4 -> color = ResourcesCompat.getColor(resources, R.color.filter_4, null)
            FILTER_MODE_5 -> color = ResourcesCompat.getColor(resources, R.color.filter_5, null)
            FILTER_MODE_6 -> color = ResourcesCompat.getColor(resources, R.color.filter_6, null)
            FILTER_MODE_7 -> color = ResourcesCompat.getColor(resources, R.color.filter_7, null)
            FILTER_MODE_8 -> color = ResourcesCompat.getColor(resources, R.color.filter_8, null)
            FILTER_MODE_9 -> color = ResourcesCompat.getColor(resources, R.color.filter_9, null)
        }

        return color
    }

    /**
     * Writes the percentage label and pushes the value to the current filterAdjuster, which
     * therefore must already exist; the filter name is hidden and its animation reset so the two
     * labels do not overlap.
     */
    private fun setAdjust(percent: Int) {
        Log.d(TAG, "setAdjust : ${percent}")
        if(filterName.animation != null) {
            filterName.animation.reset()
        }
        filterName.visibility = INVISIBLE
        intensity.text = percent.toString() + "%"
        filterAdjuster.adjust(percent)
    }

    // set the current filter
    fun setFilter() {
        // keep the shutter button at the current rotation
        val an = RotateAnimation(rotationMode.toFloat(),rotationMode.toFloat(),Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)

        // Zero duration with fillAfter applies the rotation at once, so the icon change below
        // keeps the button turned.
        an.duration = 0
        an.repeatCount = 0
        an.repeatMode = Animation.REVERSE
        an.fillAfter = true

        btnShutter.startAnimation(an)
        // The shutter icon and both progress ring colors follow the new filter.
        btnShutter.setImageResource(shutterResID())

        recordProgress.setProgressStartColor(shutterColor())
        recordProgress.setProgressEndColor(shutterColor())

        // Filter 0 installs a plain GPUImageFilter and clears filter; filterGroup, movieWriter and
        // filterAdjuster keep their previous values.
        if (filterMode == FILTER_MODE_0) {
            gpuImage.setFilter(GPUImageFilter())
            filter = null
        } else {
            switchFilterTo(GPUImageFilterTools.createFilterForType(app!!, filterMode))
        }
    }

    private fun handleImage(selectedImage: Uri) {

        app!!.getPathFromUri(selectedImage)

    }

    /**
     * Saves the filter state, then aims the JPEG rotation and display orientation at rotationMode
     * before firing the camera.
     */
    private fun takePicture() {

        app!!.pref!!.latestFilter = filterMode
        app!!.pref!!.latestFilterIntensity = filterIntensity

        Log.d(TAG, "enter takePicture()")

        if (camera.mCameraInstance != null) {

            var params: Camera.Parameters? = camera.mCameraInstance!!.parameters

            params!!.setRotation(rotationMode)

            camera.mCameraInstance!!.parameters = params
            camera.mCameraInstance!!.setDisplayOrientation(rotationMode)

            // Parameters are read back after the assignment so the flash setting builds on what
            // the camera accepted.
            params = camera.mCameraInstance!!.parameters

            // flash
            params!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
            if (camera.mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                params.flashMode = if (app!!.pref!!.flash) Camera.Parameters.FLASH_MODE_ON else Camera.Parameters.FLASH_MODE_OFF

            camera.mCameraInstance!!.parameters = params

            // Freezes and blurs the screen with the current frame while the picture is taken.
            startBlur()

            camera.mCameraInstance!!.takePicture(if (useBlur) shutterCallback else null, null, TakePictureCallback(this, params))
        }
    }

    /*
     * Rotate the image
     *
     * @param bitmap is the current image
     * @param degree is the rotation from the image
     */
    fun rotate(bitmap: Bitmap, degree: Int): Bitmap {

        val mtx = Matrix()

        mtx.postRotate(degree.toFloat())

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, mtx, true)
    }

    /**
     * Converts ExifInterface orientation constants to the corresponding degrees for rotation.
     *
     * @param exifOrientation the orientation stored as an exif tag
     * @return an Integer representing the number of degrees for rotation.
     */
    fun exifToDegrees(exifOrientation: Int): Int {
        // Any other value, including normal, undefined and the mirrored codes, maps to 0.
        return when(exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Rotates the image by 180 degrees
     *
     * @param bitmap Original bitmap
     * @return Rotated bitmap
     */
    fun flipHorizontal(bitmap: Bitmap):Bitmap?{
        val matrix = Matrix()
        matrix.postRotate(180f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Type codes for getOutputMediaFile; other values make it return null.
     */
    val MEDIA_TYPE_IMAGE = 1
    val MEDIA_TYPE_VIDEO = 2

    /**
     * Builds the next file in a 9CAM folder: under the public Pictures directory, or on the second
     * storage from StorageUtils when the SD card preference is on and more than one storage is
     * listed. Returns null when the folder cannot be created or the type is unknown.
     */
    fun getOutputMediaFile(type: Int): File? {

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        var mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "9CAM")

        // Check if sdcard availabe
        val storages = StorageUtils.getStorageData(this)
        if (app!!.pref!!.sdCard) {
            if (storages!!.size > 1) {
                mediaStorageDir = File(storages[1].path, "/9CAM")
                Log.d(TAG, "File Path : " + mediaStorageDir.absolutePath)
            }
        }

        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "failed to create directory")
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        var mediaFile: File? = null
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = File(mediaStorageDir.path + File.separator + "VID_" + timeStamp + ".mp4")
        } else {
            return null
        }

        return mediaFile
    }

    /**
     * Builds a fresh group in a fixed order: the selected filter, then the watermark blend if
     * needed, then a new movie writer last so it receives the finished image. The touch listener
     * ignores gestures while recording, so swipes do not swap the writer mid-recording.
     */
    private fun switchFilterTo(filter: GPUImageFilter?) {
        Log.d(TAG, "switchFilterTo")

        this.filter = filter

        filterGroup = GPUImageFilterGroup()
        filterGroup!!.addFilter(this.filter)

        // The watermark is added only while recording or during a photo countdown, never to the
        // plain preview.
        if (isRecording || !canTakePicture) {

            if (app!!.pref!!.mark) {
                filterMark = GPUImageScreenBlendFilter()

                if (rotationMode == TOP) {

                    filterMark!!.setRotation(Rotation.NORMAL, false, true)
                    markBitmap = drawWaterMark(Size(camera.previewWidth,camera.previewHeight))
                    filterMark!!.setBitmap(markBitmap)
                } else if (rotationMode == TOPRIGHT) {

                    filterMark!!.setRotation(Rotation.ROTATION_90, false, true)
                    markBitmap = drawWaterMark(Size(camera.previewHeight,camera.previewWidth))
                    filterMark!!.setBitmap(markBitmap)
                } else if (rotationMode == TOPLEFT) {

                    filterMark!!.setRotation(Rotation.ROTATION_270, false, true)
                    markBitmap = drawWaterMark(Size(camera.previewHeight,camera.previewWidth))
                    filterMark!!.setBitmap(markBitmap)
                }else if (rotationMode == TOPBOTTM) {

                    filterMark!!.setRotation(Rotation.ROTATION_180, false, true)
                    markBitmap = drawWaterMark(Size(camera.previewWidth,camera.previewHeight))
                    filterMark!!.setBitmap(markBitmap)
                }

                filterGroup!!.addFilter(filterMark)
            }
        }

        movieWriter = GPUImageMovieWriter()
        filterGroup!!.addFilter(movieWriter)

        gpuImage.setFilter(filterGroup)

        // A new adjuster is needed because the old one wraps the previous filter; the saved
        // intensity is applied immediately.
        filterAdjuster = GPUImageFilterTools.Companion.FilterAdjuster(this.filter)
        filterAdjuster.adjust(filterIntensity)
    }

    /**
     * Records the size from the layout bounds; the listener is then removed from cameraView.
     */
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        mCameraWidth = right - left
        mCameraHeight = bottom - top

        cameraView.removeOnLayoutChangeListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER)
            // Keeps the latest raw arrays; the orientation math below runs only after both
            // accelerometer and magnetic values have arrived.
            mGravity = event.values
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = event.values
        if (mGravity != null && mGeomagnetic != null) {
            val success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, mGravity, mGeomagnetic)
            if (success) {
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                Math.toDegrees(orientation[2].toDouble())
            }
        }

        // Motion autofocus: with a camera open, a change above 0.5 on any axis since the previous
        // sample starts autofocus, e.g. x going from 0.1 to 0.7.
        if (camera.mCameraInstance != null) {

            // Monitoring acceleration along x,y and z axis
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            val deltaX: Float
            val deltaY: Float
            val deltaZ: Float
            if (!mInitialized) {
                mLastX = x
                mLastY = y
                mLastZ = z
                mInitialized = true
            }
            deltaX = abs(mLastX - x)
            deltaY = abs(mLastY - y)
            deltaZ = abs(mLastZ - z)
            if (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5) {
                // User had moved his phone
                try {
                    // Skipped during a photo countdown so focus does not move while the picture is
                    // being taken; exceptions from autoFocus are caught and printed.
                    if (camera.mCameraInstance != null && canTakePicture) {

                        camera.mCameraInstance!!.autoFocus(AutoFocusObject)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // The baseline is updated on every event, so only change between consecutive samples
            // counts.
            mLastX = x
            mLastY = y
            mLastZ = z

        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    private var mGravity: FloatArray? = null
    private var mGeomagnetic: FloatArray? = null

    private var mCurRotation: Int = 0

    /**
     * Snaps the device angle to the nearest multiple of 90 and combines it with the sensor
     * orientation to get the picture rotation.
     */
    fun onOrientationChanged(orientation: Int) {

        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return
        }
        if (camera.mCameraInstance != null) {

            // (orientation + 45) / 90 * 90 rounds to the nearest quarter turn: 100 gives 90 and
            // 350 gives 360.
            val align = (orientation + 45) / 90 * 90

            val new_rotation: Int
            // Front cameras subtract the angle and back cameras add it; a back sensor at 90 with
            // align 90 gives 180, and a front sensor at 270 with align 90 gives 180.
            if (camera.getCameraInfo()!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                new_rotation = (camera.getCameraInfo()!!.orientation - align + 360) % 360
            else
                new_rotation = (camera.getCameraInfo()!!.orientation + align) % 360
            if (new_rotation != current_rotation) {
                current_rotation = new_rotation
            }
            // Only changes CameraLoader's cached parameters; it reaches the camera when that
            // object is next assigned to it, as updateCameraSize does.
            if (camera.parameters != null)
                camera.parameters!!.setRotation(new_rotation)
            this.mCurRotation = new_rotation
        }
    }

    // sets the focus and metering area around the touch point
    private fun setAutoFocusArea(camera: Camera, posX: Int, posY: Int, focusRange: Int, flag: Boolean, point: Point) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return
        }
        if (posX < 0 || posY < 0) {
            setArea(camera, null)
            return
        }

        val halfX: Int
        val halfY: Int
        val areaX: Int
        val areaY: Int

        if (!flag) {
            halfX = point.y shr 1
            halfY = point.x shr 1
            areaX = posX
            areaY = posY
        } else {
            halfX = point.x shr 1
            halfY = point.y shr 1
            areaX = posY
            areaY = point.x - posX
        }

        // map the touch point into the camera's -1000..1000 area space
        var focusX: Int = ((areaX - halfY) * (1000.0f / halfY)).toInt() - focusRange
        var focusY: Int = ((areaY - halfX) * (1000.0f / halfX)).toInt() - focusRange

        var rx: Int = focusX + focusRange
        var ry: Int = focusY + focusRange

        // Only the left and top are clamped to -1000 and only the right and bottom to 1000.
        if (focusX < -1000) {
            focusX = -1000
        }
        if (focusY < -1000) {
            focusY = -1000
        }
        if (rx > 1000) {
            rx = 1000
        }
        if (ry > 1000) {
            ry = 1000
        }
        val rect: Rect = Rect(focusX, focusY, rx, ry)
        val list: ArrayList<Camera.Area> = ArrayList()
        list.add(Camera.Area(rect, 1000))
        setArea(camera, list)
    }

    /**
     * Sets the areas only when the camera reports it supports them, prefers auto focus mode over
     * macro, then writes the parameters back; a null list clears the areas.
     */
    private fun setArea(camera: Camera, list: List<Camera.Area>?) {

        val parameters: Camera.Parameters = camera.parameters

        if (parameters.maxNumFocusAreas > 0) {
            parameters.focusAreas = list
        }

        if (parameters.maxNumMeteringAreas > 0) {
            parameters.meteringAreas = list
        }

        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        } else if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_MACRO
        }

        camera.parameters = parameters
    }

    /**
     * Pauses motion autofocus so it does not compete with the tap, draws the focus marker, sets
     * the area and runs autofocus. The accelerometer listener is registered again in onResume, not
     * here.
     */
    fun touchFocus(posX: Int, posY: Int) {
        // guard against repeated taps while focusing
        if (!isFocusing) {
            isFocusing = true
            if (sensorManager != null) sensorManager!!.unregisterListener(this)
            addFocusOnSurfaceView(posX, posY)
            setAutoFocusArea(camera.mCameraInstance!!, posX, posY, 128, true, Point(cameraView.width,cameraView.height))
            if (camera.mCameraInstance != null && canTakePicture) {
                camera.mCameraInstance!!.autoFocus(object : Camera.AutoFocusCallback {
                    override fun onAutoFocus(success: Boolean, camera: Camera?) {
                        // reset not isFocus
                        isFocusing = false
                    }
                })
            }

        }
    }

    /**
     * Receives a bitmap grabbed from the GL surface.
     */
    interface BitmapReadyCallbacks {
        fun onBitmapReady(bitmap: Bitmap)
    }

    /**
     * queueEvent runs CaptureBitmap on the GLSurfaceView's render thread, where GL calls have a
     * current context.
     */
    fun captureBitmap(bitmapReadyCallbacks: BitmapReadyCallbacks) {
        cameraView.queueEvent(CaptureBitmap(this,bitmapReadyCallbacks))
    }

    /**
     * Shows the grabbed frame in cameraStill and blurs the root layout with radius 25, sampling 2
     * and a 500 ms fade; stopBlur removes both.
     */
    private fun startBlur() {
        captureBitmap(object : BitmapReadyCallbacks {
            override fun onBitmapReady(bitmap: Bitmap) {
                cameraStill.setImageBitmap(bitmap)

                val layout = findViewById<ConstraintLayout>(R.id.activity_camera)

                Blurry.with(this@CameraActivity).radius(25).sampling(2).animate(500).onto(layout)
            }
        })
    }

    fun stopBlur() {
        cameraStill.setImageBitmap(null)

        val layout = findViewById<ConstraintLayout>(R.id.activity_camera)

        Blurry.delete(layout)
    }

    /**
     * glReadPixels returns RGBA rows starting at the bottom, so the copy flips rows and swaps the
     * red and blue channels into the ARGB order Bitmap expects.
     */
    fun createBitmapFromGLSurface(x: Int, y: Int, w: Int, h: Int, gl: GL10): Bitmap {

        val bitmapBuffer = IntArray(w * h)
        val bitmapSource = IntArray(w * h)

        val intBuffer = IntBuffer.wrap(bitmapBuffer)
        intBuffer.position(0)

        try {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer)
            for (offset1 in 0..h - 1) {
                for (offset2 in 0..w - 1) {
                    val texturePixel = bitmapBuffer[offset1 * w + offset2]
                    // On Android's little-endian devices the RGBA bytes read as 0xAABBGGRR; opaque
                    // red FF 00 00 FF reads as 0xFF0000FF, the blue and red bytes trade places,
                    // and the result is 0xFFFF0000.
                    val blue = texturePixel shr 16 and 0xff
                    val red = texturePixel shl 16 and 0x00ff0000
                    val pixel = texturePixel and 0xff00ff00.toInt() or red or blue
                    // Row offset1 goes to row h - 1 - offset1, turning GL's bottom-up order into
                    // top-down.
                    bitmapSource[(h - offset1 - 1) * w + offset2] = pixel
                }
            }
        } catch (e: GLException) {
            // On failure the array is still zero-filled, so a fully transparent bitmap is
            // returned.
            Log.e(TAG, "createBitmapFromGLSurface: " + e.message, e)
        }

        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Loads the thumbnail on a new thread so file and MediaStore access stay off the UI thread.
     */
    fun getThumbnail() {
        Log.d(TAG, "getThumbnail")
        Thread(GetThumbnailRunnable(this)).start()
    }

    /**
     * With the SD card preference on and more than one storage, it reads the newest file by name
     * from the SD card folder and returns that result without consulting MediaStore. Otherwise it
     * decodes the MediaStore image with the latest DATE_TAKEN. Returns null when nothing is found.
     */
    fun fetchLatestImage():Bitmap?{
        Log.d(TAG, "fetchLatestImage")
        var bitmap:Bitmap? = null

        val projection = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE)

        // Check if sdcard availabe
        val storages = StorageUtils.getStorageData(this)
        if (app!!.pref!!.sdCard) {
            if (storages!!.size > 1) {
                // From API 21 the SD card is reached through the document tree URI saved in
                // preferences.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    val uriSDCard = Uri.parse(app!!.pref!!.sdCardSaveLocation)

                    var rootDir = DocumentFile.fromTreeUri(this,uriSDCard)

                    rootDir = rootDir.findFile("9CAM")

                    // A missing or empty 9CAM folder leaves no thumbnail.
                    val listfile = rootDir?.listFiles()
                    if (listfile.isNullOrEmpty()) return null
                    // Sorting names descending puts the latest timestamped file first, since names
                    // carry the capture date and time.
                    if(listfile.size > 1)listfile.sortByDescending { it.name }

                    val file = listfile[0]
                    contentResolver.openInputStream(file.uri)!!.use { input: InputStream ->
                        bitmap = BitmapFactory.decodeStream(input, null, null)
                    }
                }else{
                    // Before API 21 it lists the app's external files directory, using the second
                    // entry when there is one.
                    val fileStoragePath = ContextCompat.getExternalFilesDirs(this, null)

                    var uri = Uri.parse(fileStoragePath[0].absolutePath)
                    if (fileStoragePath.size > 1) {
                        uri = Uri.parse(fileStoragePath[1].absolutePath)
                    }

                    Log.d(TAG, "thumbnail path : " + uri.path)

                    val file = File(uri.path)
                    val fileList = file.list(Constants.FileListFilter)
                    if (fileList.isNullOrEmpty()) return null
                    fileList.sortDescending()

                    val imageLocation = uri.toString() + "/" + fileList[0].toString()

                    val imageFile = File(imageLocation)
                    if (imageFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(imageLocation)
                    }
                }

                return bitmap
            }
        }

        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC")

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column 1 is DATA in the projection above, the file path of the newest image.
                val imageLocation = cursor.getString(1)

                val imageFile = File(imageLocation)
                if (imageFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(imageLocation)
                }
            }

            cursor.close()
        }

        return bitmap
    }

    /**
     * Looks up the MediaStore thumbnail path for an image id and returns it as a Uri. When none
     * exists, a mini thumbnail is generated and shown on the picker button and null is returned; a
     * null cursor also yields null.
     */
    private fun uriToThumbnail(imageId: String): Uri? {
        val projection = arrayOf(MediaStore.Images.Thumbnails.DATA)
        val cr: ContentResolver = mCtx!!.contentResolver
        var uri: Uri? = null

        val thumbCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Thumbnails.IMAGE_ID + "=?", arrayOf(imageId), null)

        if (thumbCursor == null) {
            // cannot get thumbnail
        } else if (thumbCursor.moveToFirst()) {
            // Found the thumbnail in the database
            val thumbColumnIndex = thumbCursor.getColumnIndex(projection[0])
            val thumbPath = thumbCursor.getString(thumbColumnIndex)
            thumbCursor.close()
            uri = Uri.parse(thumbPath)
        } else {
            // No thumbnail exists, so create the thumbnail automatically
            val thumb = MediaStore.Images.Thumbnails.getThumbnail(cr, java.lang.Long.parseLong(imageId), MediaStore.Images.Thumbnails.MINI_KIND, null)
            thumbCursor.close()
            btnImagePicker.setImageBitmap(thumb)
        }

        return uri
    }

    /**
     * Centers the focus icon on the tap by subtracting half its intrinsic width from both
     * coordinates; if it would run past the right edge it is pinned there. With a 1080-wide layer,
     * a 120-wide icon and x = 1050, x becomes 960.
     */
    private fun addFocusOnSurfaceView(posX: Int, posY: Int) {

        val focus: ImageView = ImageView(mCtx)
        focus.setImageResource(R.drawable.icon_focus)
        val width: Int = focus.drawable.intrinsicWidth / 2
        var x: Int = posX - width
        val y: Int = posY - width
        if (posX + width > focusLayer.width) {
            x = focusLayer.width - width * 2
        }

        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(x, y, 0, 0)
        focus.layoutParams = layoutParams

        focusLayer.addView(focus)

        // FocusListener receives the end of the fade.
        app!!.fadeAnimation(focus, true,FocusListener())
    }

    /**
     * Applies the grid overlay and flash preferences; runs on resume and after the settings dialog
     * closes.
     */
    private fun checkSettings() {
        gridLayout.visibility = INVISIBLE
        if (app!!.pref!!.grid) {
            gridLayout.visibility = VISIBLE
        }

        canFlash = app!!.pref!!.flash
    }

    /**
     * Counts app opens and, from the second open on, offers a feedback dialog unless the user
     * asked not to see it again.
     */
    fun showFeedbackDialog(){
        var showCount = (pref?.appOpenedCount as Int) + 1
        val isShowFeedbackDialog = if(pref!=null)pref!!.isShowFeedbackDialog else true

        if(showCount > 1 && isShowFeedbackDialog){

            MaterialDialog.Builder(this)
                    .content(R.string.msg_camera_act_feedback_content)
                    .negativeText(R.string.button_no)
                    .onNegative(FeedbackNegativeObject)
                    .positiveText(R.string.button_yes)
                    .onPositive(object: MaterialDialog.SingleButtonCallback{
                        // Yes opens the bug-report page in a WebViewFragment and closes this
                        // dialog.
                        override fun onClick(dialog: MaterialDialog, dialogAction: DialogAction) {
                            val feedbackDialog = WebViewFragment().newInstance(Constants.URL_BUGS_REPORT)
                            feedbackDialog.show(fragmentManager,"Feedback_Dialog")
                            dialog.dismiss()
                        }
                    })
                    .onAny(object: MaterialDialog.SingleButtonCallback{
                        // Any button stores the checkbox: checked turns the dialog off for later
                        // opens, unchecked keeps it on.
                        override fun onClick(dialog: MaterialDialog, dialogAction: DialogAction) {
                            if(dialog.isPromptCheckBoxChecked) {
                                pref?.isShowFeedbackDialog = false
                            }else{
                                pref?.isShowFeedbackDialog = true
                            }
                        }
                    })
                    .checkBoxPromptRes(R.string.button_not_show_again,false,null)
                    .theme(Theme.LIGHT).show()
        }

        // Above 9999 the count restarts at 2, which is still past the first-open threshold.
        if(showCount > 9999)showCount = 2

        pref?.appOpenedCount = showCount
    }

    /**
     * Wraps the android.hardware.Camera lifecycle: opening by id, caching parameters, choosing
     * picture and preview sizes, connecting the camera to GPUImage and releasing it. parameters is
     * read once per open and cleared on release, so each open re-reads it for the new camera.
     */
    inner class CameraLoader{

        var mCameraInstance: Camera? = null

        var parameters:Camera.Parameters? = null

        /**
         * Camera index passed to openCamera; other code compares it with CAMERA_FACING_BACK to
         * decide tap focus and flash.
         */
        var mCurrentCameraId = 0

        /**
         * Set by updateCamera to the on-screen preview area; used to size the watermark bitmap.
         */
        var previewWidth = 0
        var previewHeight = 0

        private var cameraInfo: CameraHelper.CameraInfo2? = null
        private var orientationListener: SetUpCameraOrientation? = null

        private var captureSize: Size? = null // picture size
        /**
         * Inside CameraLoader this property shadows the activity's previewSize; the size-selection
         * methods write here.
         */
        var previewSize: Size? = null // camera size

        fun onResume(){
            setUpCamera(mCurrentCameraId)
        }

        fun onPause(){
            releaseCamera()
        }

        /**
         * Cycles through the cameras by index, e.g. with two cameras 0 becomes 1 and 1 becomes 0,
         * then chooses app.filterType: 0 with the old-filter preference, otherwise 1 for id 0 and
         * 2 for any other id.
         */
        fun switchCamera(){

            releaseCamera()

            mCurrentCameraId = (mCurrentCameraId + 1) % cameraHelper.getNumberOfCameras()

            if (app!!.pref!!.oldFilter) {
                app!!.filterType = 0
            } else {
                if(mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                    app!!.filterType = 1
                else
                    app!!.filterType = 2
            }

            reInitLayout()

            setUpCamera(mCurrentCameraId)
        }

        private fun reInitLayout() {
            cameraView.requestLayout()

            // Clears the last image in GPUImage so no frame from the previous camera remains.
            gpuImage.deleteImage()
        }

        /**
         * Clearing parameters first makes the next open read the new camera's parameters; the
         * preview is stopped and its callback removed before release.
         */
        private fun releaseCamera(){
            if (mCameraInstance != null) {
                parameters = null
                orientationListener?.disable()
                mCameraInstance!!.stopPreview()
                mCameraInstance!!.setPreviewCallback(null)
                mCameraInstance!!.release()
                mCameraInstance = null
            }
        }

        /**
         * If opening fails, parameters stays null and the rest of the setup is skipped, leaving no
         * preview.
         */
        private fun setUpCamera(id: Int){

            mCameraInstance = getCameraInstance(id)

            if(parameters != null) {
                val supportedFlashModes = parameters?.supportedFlashModes
                supportedFlashModes?.let {
                    (0 until it.size).forEach { i ->
                        if (supportedFlashModes[i].equals(Camera.Parameters.FLASH_MODE_ON, ignoreCase = true)) {
                            canFlash = true
                            return@let
                        }
                    }
                }

                // Sizes need an open camera because they are written back to mCameraInstance.
                updateCameraSize() // must call, after mCameraInstance

                val orientation = cameraHelper.getCameraDisplayOrientation(this@CameraActivity, mCurrentCameraId)

                cameraInfo = CameraHelper.CameraInfo2()
                cameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo!!)

                Log.d(TAG, "CameraInfo : ${cameraInfo?.orientation}")

                // Mirroring applies only to a front-facing camera with the mirror preference on.
                val flipHorizontal = cameraInfo!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && app!!.pref!!.mirror

                // Hands the camera, display orientation and mirror flag to GPUImage, which renders
                // its frames through the current filter.
                gpuImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false)

                // The orientation listener is created per open and disabled in releaseCamera.
                orientationListener = SetUpCameraOrientation(this, mCtx as Activity).apply { enable() }
            }
        }

        fun getmCurrentCameraId():Int{
            return mCurrentCameraId
        }

        fun getCameraInfo():CameraHelper.CameraInfo2?{
            return cameraInfo
        }

        /**
         * Picks the picture size from the preview size: starting from the optimal preview size, it
         * keeps the narrowest supported picture size at least as wide, then applies it to the
         * camera.
         */
        fun updateCameraSize(){
            if(parameters != null) {
                val optPreview = getOptimalPreviewSize()

                if (optPreview != null) captureSize = optPreview

                val pixelNum = captureSize!!.width

                Log.d(TAG, "PreviewSize $captureSize")

                val allSizes = parameters!!.supportedPictureSizes
                for (cs in allSizes) {
                    // Takes the narrowest supported picture size at least as wide as the preview.
                    // Stops at the first width below pixelNum, which takes supportedPictureSizes
                    // to run in descending width.
                    if (cs.width < pixelNum) break
                    // The identity check makes the first picture size replace the preview size
                    // object. With preview 1920x1080 and picture sizes 4000x3000, 3264x2448,
                    // 1920x1080, 1280x720 the choice goes 4000x3000, 3264x2448, 1920x1080, then
                    // 1280 < 1920 stops the loop.
                    if (captureSize === optPreview || captureSize!!.width > cs.width) captureSize = Size(cs.width, cs.height)
                }

                Log.d(TAG, "PreviewSize $captureSize")
                parameters!!.setPictureSize(captureSize!!.width, captureSize!!.height)

                mCameraInstance!!.parameters = parameters
            }
        }

        /**
         * Walks the supported preview sizes from the top of Size's ordering down and takes the
         * first matching the greatest common aspect ratio, or the first size when no ratio is
         * common. If parameters is null, the previous previewSize is returned unchanged.
         */
        private fun getOptimalPreviewSize(): Size? {

            if(parameters != null){
                val sizes = TreeSet<Size>()
                // The TreeSet sorts the sizes and drops any that compare equal.
                parameters!!.supportedPreviewSizes?.forEach({sizes.add(Size(it.width,it.height))})

                // Supported preview sizes
                val previewSizes = parameters!!.supportedPreviewSizes
                val captureSizes = parameters!!.supportedPictureSizes
                val commonAspectRatios = findCommonAspectRatios(previewSizes, captureSizes)
                val idealAspectRatio: AspectRatio? = if (commonAspectRatios.size > 0) commonAspectRatios.last() else null

                val descendingSizes = sizes.descendingIterator()
                while (descendingSizes.hasNext()) {
                    val size = descendingSizes.next()
                    if (idealAspectRatio == null || idealAspectRatio.matches(size)) {
                        previewSize = size
                        break
                    }
                }
            }
            Log.d(TAG, "OptimalPreviewSize : $previewSize")
            return previewSize
        }

        /**
         * Takes the size whose width to height ratio is within 0.1 of height / width and whose
         * height is closest to the requested height; ties keep the first size in order. If no size
         * is within tolerance, the closest height wins regardless of ratio.
         */
        private fun getOptimalPreviewSize(width: Int, height: Int): Size? {

            if(parameters != null){
                val aspectRatioTolerance = 0.1
                val targetRatio = height.toDouble() / width

                val sizes = TreeSet<Size>()
                parameters!!.supportedPreviewSizes?.forEach({sizes.add(Size(it.width,it.height))})

                previewSize = null
                var minDiff = Double.MAX_VALUE
                val targetHeight = height
                sizes.forEach { size ->
                    val ratio = size.width.toDouble() / size.height
                    if (abs(ratio - targetRatio) > aspectRatioTolerance) return@forEach
                    if (abs(size.height - targetHeight) < minDiff) {
                        previewSize = size
                        minDiff = abs(size.height - targetHeight).toDouble()
                    }
                }

                if (previewSize == null) {
                    minDiff = Double.MAX_VALUE
                    sizes.forEach { size ->
                        if (abs(size.height - targetHeight) < minDiff) {
                            previewSize = size
                            minDiff = abs(size.height - targetHeight).toDouble()
                        }
                    }
                }
            }

            return previewSize
        }

        /**
         * Same choice as the no-argument getOptimalPreviewSize, but over picture sizes and
         * returning straight from the loop; null when parameters is null or no size matches.
         */
        private fun getPictureSize(parameters: Camera.Parameters?): Size? {
            var mCaptureSize: Size? = null

            if(parameters != null) {
                val sizes = TreeSet<Size>()
                parameters.supportedPictureSizes?.forEach { sizes.add(Size(it.width, it.height)) }

                // Supported preview sizes
                val previewSizes = parameters.supportedPreviewSizes
                val captureSizes = parameters.supportedPictureSizes
                val commonAspectRatios = findCommonAspectRatios(previewSizes, captureSizes)
                val idealAspectRatio: AspectRatio? = if (commonAspectRatios.size > 0) commonAspectRatios.last() else null

                sizes.descendingIterator().forEach {
                    if (idealAspectRatio == null || idealAspectRatio.matches(it)) {
                        mCaptureSize = it
                        return mCaptureSize
                    }
                }
            }
            return mCaptureSize
        }

        // Finds the aspect ratios supported by both the preview and picture sizes
        private fun findCommonAspectRatios(previewSizes: List<Camera.Size>,captureSizes: List<Camera.Size>): TreeSet<AspectRatio>{
            val previewAspectRatios = HashSet<AspectRatio>()

            previewSizes.forEach {
                if(it.width < screenW || it.height < screenH)return@forEach
                previewAspectRatios.add(AspectRatio(it.width,it.height))
            }

            val captureAspectRatios = HashSet<AspectRatio>()
            captureSizes.forEach { captureAspectRatios.add(AspectRatio(it.width,it.height)) }

            val output = TreeSet<AspectRatio>()
            previewAspectRatios.forEach {
                // Matching depends on AspectRatio's equals and hashCode; the sorted result lets
                // callers take last() as the greatest ratio.
                if(captureAspectRatios.contains(it)){
                    output.add(it)
                }
            }

            return output
        }

        /**
         * Parameters are read only when none are cached; a failure to open is printed and returns
         * null, which makes setUpCamera skip the rest of its setup.
         */
        private fun getCameraInstance(id: Int): Camera? {
            var c: Camera? = null
            try {
                c = cameraHelper.openCamera(id)
                if(parameters == null) {
                    parameters = c!!.parameters
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return c
        }
    }

}
