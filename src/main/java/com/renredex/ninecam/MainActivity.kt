/*
 * Runs an onboarding screen that asks for camera, microphone and storage permissions through three
 * checkboxes, then opens CameraActivity and finishes itself once all three are granted. A
 * three-page WoWoViewPager slides the page layouts sideways as the user swipes, while two
 * ImageViews cycle through intro images with a repeating fade. Permission requests flow one way: a
 * checkbox click resets the box and asks the generated MainActivityPermissionsDispatcher to
 * request the permission, and its callbacks either mark the box granted or show a dialog that
 * points to the app settings. checkPermission reads the real grants and runs from onCreate,
 * onResume, each grant callback and the dialog's deny button, so a permission granted in system
 * settings is picked up on return.
 */
package com.renredex.ninecam

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.renredex.ninecam.Activity.CameraActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.nightonke.wowoviewpager.Color.ColorChangeType
import com.nightonke.wowoviewpager.Eases.EaseType
import com.nightonke.wowoviewpager.ViewAnimation
import com.nightonke.wowoviewpager.WoWoBackgroundColorAnimation
import com.nightonke.wowoviewpager.WoWoTranslationAnimation
import com.nightonke.wowoviewpager.WoWoUtil
import com.nightonke.wowoviewpager.WoWoViewPager
import com.nightonke.wowoviewpager.WoWoViewPagerAdapter
import com.rd.PageIndicatorView

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * RuntimePermissions makes PermissionsDispatcher generate MainActivityPermissionsDispatcher, which
 * routes each request to the NeedsPermission, OnShowRationale, OnPermissionDenied and
 * OnNeverAskAgain methods below by permission; those methods must stay non-private so the
 * generated code can call them.
 */
@RuntimePermissions
class MainActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Bound by ButterKnife.bind in onCreate; reading any of these lateinit views before that
     * throws.
     */
    @BindView(R.id.tutorial_viewpager) lateinit var viewPager: WoWoViewPager
    private lateinit var adapter: WoWoViewPagerAdapter

    /**
     * Each box mirrors one permission group, and the library box covers both read and write
     * external storage. A box that is checked and disabled means the group is granted.
     */
    @BindView(R.id.checkbox_camera) lateinit var cbCamera: CheckBox
    @BindView(R.id.checkbox_microphone) lateinit var cbMicrophone: CheckBox
    @BindView(R.id.checkbox_library) lateinit var cbLibrary: CheckBox
    /**
     * current shows intros[intro] and preview shows the entry after it; changeImageAnimation keeps
     * that pairing on every round.
     */
    @BindView(R.id.iv_current) lateinit var current: ImageView
    @BindView(R.id.iv_preview) lateinit var preview: ImageView
    @BindView(R.id.first_layout) lateinit var firstLayout: RelativeLayout
    @BindView(R.id.tv_first_title) lateinit var firstTitle: TextView
    @BindView(R.id.second_layout) lateinit var secondLayout: RelativeLayout
    @BindView(R.id.third_layout) lateinit var thirdLayout: RelativeLayout
    @BindView(R.id.pageIndicator) lateinit var pageIndicator: PageIndicatorView

    /**
     * Passed to every page animation below, together with easeTypeBack as the last argument.
     */
    val easeType: EaseType = EaseType.Linear

    val easeTypeBack: Boolean = true

    /**
     * Hold 1 until onCreate replaces them with the real screen size, which happens before any page
     * animation reads screenW. Each animation computes its endpoints when it is built, so a later
     * size change does not reach animations that already exist.
     */
    var screenW = 1
    var screenH = 1

    /**
     * Index of the image shown in current; the modulo in changeImageAnimation keeps it within 0
     * until intros.size.
     */
    var intro = 0
    var intros: List<Int> = listOf(R.drawable.img_intro1_1, R.drawable.img_intro1_2, R.drawable.img_intro1_3)

    companion object {
        private val TAG: String = MainActivity::class.java.name
    }


    /**
     * Runs only while the box is enabled, that is, while camera is not yet granted, because
     * checkPermission disables the box after a grant. The box is unchecked and greyed first so it
     * stays off if the request is denied; the grant callback checks it again.
     */
    @OnClick(R.id.checkbox_camera)
    fun checkCamera() {
        cbCamera.isChecked = false
        cbCamera.setTextColor(Color.parseColor("#AAAAAA"))
        MainActivityPermissionsDispatcher.showCameraWithCheck(this)
    }


    /**
     * Same flow as checkCamera, for the microphone permission.
     */
    @OnClick(R.id.checkbox_microphone)
    fun checkMicrophone() {
        cbMicrophone.isChecked = false
        cbMicrophone.setTextColor(Color.parseColor("#AAAAAA"))
        MainActivityPermissionsDispatcher.startRecordAudioWithCheck(this)
    }


    /**
     * Same flow as checkCamera; the generated request asks for read and write storage together.
     */
    @OnClick(R.id.checkbox_library)
    fun checkLibrary() {
        cbLibrary.isChecked = false
        cbLibrary.setTextColor(Color.parseColor("#AAAAAA"))
        MainActivityPermissionsDispatcher.readExternalStorageWithCheck(this)
    }


    /**
     * Wraps the base context for Calligraphy's font handling. This has to happen here, before
     * setContentView inflates the layout in onCreate.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_main)
        ButterKnife.bind(this)
        // Runs right after binding because it writes to the checkboxes. If all three groups are
        // already granted it starts CameraActivity and calls finish, but the rest of onCreate
        // still runs because finish only schedules the close.
        checkPermission()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)

        screenW = WoWoUtil.getScreenWidth(this)
        screenH = WoWoUtil.getScreenHeight(this)

        // Logs each extra of the launching intent at debug level.
        if (intent.extras != null) {
            for (key in intent.extras!!.keySet()) {
                val value = intent.extras!!.get(key)
                Log.d(TAG, "Key: $key Value: $value")
            }
        }

        // Three fragments give pages 0 to 2, which match the page indices used by the translation
        // animations.
        adapter = WoWoViewPagerAdapter(supportFragmentManager)
        adapter.setFragmentsNumber(3)
        adapter.setColorRes(R.color.black_background)
        viewPager.adapter = adapter

        // Must run after screenW is set, because each animation computes its endpoints from
        // screenW and from the layout's translation at the time it is built.
        setFirstPageAnimations()
        setSecondPageAnimations()
        setThirdPageAnimations()

        // Seeds the image pair for intro 0 before the endless fade loop starts.
        current.setImageResource(intros[0])
        preview.setImageResource(intros[1])
        changeImageAnimation()
    }


    /**
     * Reads the grants again on return, for example from the settings page opened by
     * showAppPermissionSettingsDialog, so a permission enabled there checks its box and may move
     * the user on to CameraActivity.
     */
    override fun onResume() {
        super.onResume()
        checkPermission()
    }


    // Fades the preview out, then advances to the next intro image and repeats endlessly.
    private fun changeImageAnimation() {
        // A new Animation and listener are created on every round of the loop.
        val fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        preview.startAnimation(fadeOut)

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) { }
            override fun onAnimationEnd(animation: Animation?) {
                // With three images, intro 2 becomes (2+1)%3 = 0, so current shows intros[0],
                // preview shows intros[1], and the sequence wraps back to the first image.
                intro = (intro + 1) % intros.size
                current.setImageResource(intros[intro])
                preview.setImageResource(intros[(intro + 1) % intros.size])

                // The next round starts from the end callback instead of a nested call, so the
                // loop does not deepen the stack.
                changeImageAnimation()
            }
            override fun onAnimationRepeat(animation: Animation?) { }
        })
    }

    private fun setBackgroundColorAnimation() {
        val animation = ViewAnimation(findViewById<View>(R.id.container_layout))

        animation.addPageAnimaition(WoWoBackgroundColorAnimation(
                0, 0f, 1f,
                Color.parseColor("#f1c40f"),
                Color.parseColor("#e67e22"),
                ColorChangeType.HSV, easeType, easeTypeBack))

        animation.addPageAnimaition(WoWoBackgroundColorAnimation(
                1, 0f, 1f,
                Color.parseColor("#e67e22"),
                Color.parseColor("#e74c3c"),
                ColorChangeType.HSV, easeType, easeTypeBack))

        animation.addPageAnimaition(WoWoBackgroundColorAnimation(
                2, 0f, 1f,
                Color.parseColor("#e74c3c"),
                Color.parseColor("#ecf0f1"),
                ColorChangeType.HSV, easeType, easeTypeBack))

        animation.addPageAnimaition(WoWoBackgroundColorAnimation(
                3, 0f, 1f,
                Color.parseColor("#ecf0f1"),
                Color.parseColor("#95a5a6"),
                ColorChangeType.HSV, easeType, easeTypeBack))

        animation.addPageAnimaition(WoWoBackgroundColorAnimation(
                4, 0f, 1f,
                Color.parseColor("#95a5a6"),
                Color.parseColor("#34495e"),
                ColorChangeType.HSV, easeType, easeTypeBack))

        viewPager.addAnimation(animation)
    }


    /**
     * During page 0 the first layout slides one screen width to the left. With screenW 1080 and a
     * resting translation of 0, the linear ease puts it at -540 at offset 0.5 and at -1080 when
     * page 1 is reached.
     */
    private fun setFirstPageAnimations() {
        val animation = ViewAnimation(firstLayout)

        animation.addPageAnimaition(WoWoTranslationAnimation(
                0, 0f, 1f,
                firstLayout.translationX,
                firstLayout.translationY,
                firstLayout.translationX - screenW,
                firstLayout.translationY,
                easeType, easeTypeBack))
        viewPager.addAnimation(animation)
    }


    private fun setSecondPageAnimations() {
        val animation = ViewAnimation(secondLayout)
        // During page 0 this layout moves in from one width right to its resting translation.
        animation.addPageAnimaition(WoWoTranslationAnimation(
                0, 0f, 1f,
                secondLayout.translationX + screenW,
                secondLayout.translationY,
                secondLayout.translationX,
                secondLayout.translationY,
                easeType, easeTypeBack))

        // During page 1 the layout moves one more width to the left, so it is fully on screen only
        // while page 1 is settled.
        animation.addPageAnimaition(WoWoTranslationAnimation(
                1, 0f, 1f,
                secondLayout.translationX,
                secondLayout.translationY,
                secondLayout.translationX - screenW,
                secondLayout.translationY,
                easeType, easeTypeBack))

        viewPager.addAnimation(animation)
    }


    private fun setThirdPageAnimations() {
        val animation = ViewAnimation(thirdLayout)
        animation.addPageAnimaition(WoWoTranslationAnimation(
                0, 0f, 1f,
                secondLayout.translationX + screenW,
                secondLayout.translationY,
                secondLayout.translationX + screenW,
                secondLayout.translationY,
                easeType, easeTypeBack))

        // thirdLayout starts from one screen width to the right, moves in to its resting
        // translation during page 1 and out to the left during page 2.
        animation.addPageAnimaition(WoWoTranslationAnimation(
                1, 0f, 1f,
                thirdLayout.translationX + screenW,
                thirdLayout.translationY,
                thirdLayout.translationX,
                thirdLayout.translationY,
                easeType, easeTypeBack))

        animation.addPageAnimaition(WoWoTranslationAnimation(
                2, 0f, 1f,
                thirdLayout.translationX,
                thirdLayout.translationY,
                thirdLayout.translationX - screenW,
                thirdLayout.translationY,
                easeType, easeTypeBack))
        viewPager.addAnimation(animation)
    }


    /**
     * Forwards the system result so the generated dispatcher can pick the grant, denial or
     * never-ask-again method from requestCode and grantResults.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }


    /**
     * Sets checkbox state from the real grants instead of from clicks: a granted group is checked,
     * disabled and tinted, and a group that is not granted is left as it is. Because of this,
     * repeated calls just apply the same state again until all three groups are granted.
     */
    fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cbCamera.isChecked = true
            cbCamera.isEnabled = false
            cbCamera.setTextColor(Color.parseColor("#FF788C"))
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            cbMicrophone.isChecked = true
            cbMicrophone.isEnabled = false
            cbMicrophone.setTextColor(Color.parseColor("#FF788C"))
        }

        // The library box counts as granted only when both read and write storage are granted;
        // with just one of them, the box is not changed.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            cbLibrary.isChecked = true
            cbLibrary.isEnabled = false
            cbLibrary.setTextColor(Color.parseColor("#FF788C"))
        }

        // Reads the boxes, not the grants, so a box checked by a grant callback counts as well.
        // Every grant callback checks its box before it calls this method.
        if (cbCamera.isChecked) {
            if (cbMicrophone.isChecked) {
                if (cbLibrary.isChecked) {
                    // finish removes this screen, so pressing Back in CameraActivity does not
                    // return to the onboarding pages.
                    var intent = Intent(this, CameraActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }


    /**
     * The dispatcher calls this only once camera is granted, either at once or after the system
     * prompt. It marks the box and then runs checkPermission again, so granting the last missing
     * group opens the camera screen.
     */
    @NeedsPermission(android.Manifest.permission.CAMERA)
    fun showCamera() {
        cbCamera.isChecked = true
        cbCamera.isEnabled = false
        cbCamera.setTextColor(Color.parseColor("#FF788C"))
        checkPermission()
    }


    /**
     * Continues straight to the system prompt with no explanation of its own whenever Android says
     * a rationale should be shown.
     */
    @OnShowRationale(android.Manifest.permission.CAMERA)
    fun showRationalForCamera(request: PermissionRequest) {
        request.proceed()
    }


    /**
     * After a plain denial, offers to open the app's settings page; choosing deny there runs
     * checkPermission again, which leaves the grey, unchecked box as it is.
     */
    @OnPermissionDenied(android.Manifest.permission.CAMERA)
    fun showDeniedForCamera() {
        showAppPermissionSettingsDialog(R.string.permission_camera_deny)
    }


    /**
     * After never-ask-again the system prompt no longer appears, so the settings page is the only
     * way to grant; onResume checks the grants again on return.
     */
    @OnNeverAskAgain(android.Manifest.permission.CAMERA)
    fun showNeverAskForCamera() {
        showAppPermissionSettingsDialog(R.string.permission_camera_ask_again)
    }


    @NeedsPermission(android.Manifest.permission.RECORD_AUDIO)
    fun startRecordAudio() {
        cbMicrophone.isChecked = true
        cbMicrophone.isEnabled = false
        cbMicrophone.setTextColor(Color.parseColor("#FF788C"))
        checkPermission()
    }


    @OnShowRationale(android.Manifest.permission.RECORD_AUDIO)
    fun showRationalForRecordAudio(request: PermissionRequest) {
        request.proceed()
    }


    @OnPermissionDenied(android.Manifest.permission.RECORD_AUDIO)
    fun showDeniedForRecordAudio() {
        showAppPermissionSettingsDialog(R.string.permission_record_audio_deny)
    }


    @OnNeverAskAgain(android.Manifest.permission.RECORD_AUDIO)
    fun showNeverAskForRecordAudio() {
        showAppPermissionSettingsDialog(R.string.permission_record_audio_ask_again)
    }


    /**
     * Read and write storage are requested together, and the dispatcher calls this only when both
     * are granted.
     */
    @NeedsPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun readExternalStorage() {
        cbLibrary.isChecked = true
        cbLibrary.isEnabled = false
        cbLibrary.setTextColor(Color.parseColor("#FF788C"))
        checkPermission()
    }


    /**
     * Proceeds without a dialog of its own, as the camera and microphone rationale handlers do.
     */
    @OnShowRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showRationaleForReadExternalStorage(request: PermissionRequest) {
        request.proceed()
    }


    @OnPermissionDenied(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showDeniedForReadExternalStroage() {
        showAppPermissionSettingsDialog(R.string.permission_read_external_storage_deny)
    }


    @OnNeverAskAgain(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showNeverAskAgainForReadExteranlStoage() {
        showAppPermissionSettingsDialog(R.string.permission_read_external_storage_ask_again)
    }



    private fun showRationalDialog(@StringRes messageResID: Int, request: PermissionRequest) {
        MaterialDialog.Builder(this)
                .content(messageResID)
                .positiveText(R.string.button_allow)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        request.proceed()
                    }
                })
                .negativeText(R.string.button_deny)
                .onNegative(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        request.cancel()
                        checkPermission()
                    }
                })
                .theme(Theme.LIGHT)
                .show()
    }


    /**
     * The positive button opens the system details page for this package. The outcome is picked up
     * in onResume, not through an activity result, and the negative button only syncs the boxes
     * with the grants again.
     */
    private fun showAppPermissionSettingsDialog(@StringRes messageResID: Int) {
        MaterialDialog.Builder(this)
                .content(messageResID)
                .positiveText(R.string.button_allow)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        val intent = Intent()
                        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The settings action expects a package URI that names this app, built
                        // here from packageName.
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                })
                .negativeText(R.string.button_deny)
                .onNegative(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        checkPermission()
                    }
                })
                .theme(Theme.LIGHT)
                .show()
    }
}
