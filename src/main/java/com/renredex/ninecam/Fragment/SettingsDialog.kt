/*
 * Shows a full-screen settings dialog over the camera activity: it reads the camera options from
 * the application's preference object, mirrors them into timer checkboxes and switches, and writes
 * each change straight back. ButterKnife binds the views in onCreateView, while onStart sets up
 * the preference object, the timer lists and the listeners, so the handlers rely on onStart having
 * run first. The location and SD-card switches go through PermissionsDispatcher: turning one on
 * requests permissions, and the annotated callbacks then store the value, reset the switch or
 * offer the app's settings screen. Choosing SD-card storage also opens a folder picker and keeps
 * the returned tree URI with persistable access. Dismissing the dialog notifies an optional
 * listener.
 */
package com.renredex.ninecam.Fragment

import android.Manifest
import android.app.Activity
import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.annotation.StringRes
import android.support.v4.provider.DocumentFile
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.renredex.ninecam.Activity.CameraActivity
import com.renredex.ninecam.Application
import com.renredex.ninecam.R
import com.renredex.ninecam.Utils.Constants
import com.renredex.ninecam.Utils.StorageUtils
import com.kyleduo.switchbutton.SwitchButton

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher reads this annotation together with the method annotations below, and
 * pairs them with the SettingsDialogPermissionsDispatcher calls used in this class.
 */
@RuntimePermissions
class SettingsDialog : DialogFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // main
    @BindView(R.id.btn_back)
    lateinit var btnBack: ImageButton

    // timer
    @BindView(R.id.btn_timer_off)
    lateinit var btnTimerOff: CheckBox
    @BindView(R.id.btn_timer_3)
    lateinit var btnTimer3: CheckBox
    @BindView(R.id.btn_timer_6)
    lateinit var btnTimer6: CheckBox
    @BindView(R.id.btn_timer_9)
    lateinit var btnTimer9: CheckBox
    /**
     * Stays empty until onStart fills it in the order off, 3, 6, 9; before that, setTimer's reset
     * loops do nothing.
     */
    var checkBoxes = listOf<CheckBox>()

    @BindView(R.id.tv_timer_off)
    lateinit var tvTimerOff: TextView
    @BindView(R.id.tv_timer_3)
    lateinit var tvTimer3: TextView
    @BindView(R.id.tv_timer_6)
    lateinit var tvTimer6: TextView
    @BindView(R.id.tv_timer_9)
    lateinit var tvTimer9: TextView
    /**
     * Holds the labels matching checkBoxes, in the same order, so that setTimer can gray them all
     * out before highlighting one.
     */
    var textViews = listOf<TextView>()

    // options
    @BindView(R.id.sbtn_grid)
    lateinit var sbtnGrid: SwitchButton

    @BindView(R.id.sbtn_flash)
    lateinit var sbtnFlash: SwitchButton

    @BindView(R.id.sbtn_mirror)
    lateinit var sbtnMirror: SwitchButton

    @BindView(R.id.sbtn_autosave)
    lateinit var sbtnAutoSave: SwitchButton

    @BindView(R.id.sbtn_mute)
    lateinit var sbtnMute: SwitchButton

    @BindView(R.id.sbtn_location)
    lateinit var sbtnLocation: SwitchButton

    @BindView(R.id.sbtn_mark)
    lateinit var sbtnMark: SwitchButton

    @BindView(R.id.sbtn_oldfilter)
    lateinit var sbtnOldFilter: SwitchButton

    @BindView(R.id.sbtn_sdcard)
    lateinit var sbtnSDCard: SwitchButton

    // others
    @BindView(R.id.reviewLayout)
    lateinit var reviewLayout: RelativeLayout

    @BindView(R.id.licenceLayout)
    lateinit var licenceLayout: RelativeLayout

    @BindView(R.id.bugReportLayout)
    lateinit var bugsReportLayout: RelativeLayout

    @BindView(R.id.btn_ninecam_facebook)
    lateinit var btnFacebook: ImageButton

    @BindView(R.id.btn_ninecam_instagram)
    lateinit var btnInstagram: ImageButton

    /**
     * Assigned in onStart. Every handler dereferences it with !!, so a handler that runs before
     * onStart would throw.
     */
    private var app: Application? = null

    /**
     * The host sets this through setOnSettingEventListener. It is called from onDismiss and may
     * stay null.
     */
    private var settingEventListener: SettingEventListener? = null

    interface SettingEventListener {
        fun onSettingEvent()
    }

    @OnClick(R.id.btn_back)
    fun onBack() {
        // Dismissing this way still passes through onDismiss, so the listener is notified.
        dialog.dismiss()
    }

    override fun onClick(v: View?) {
        if (v === btnTimer3) {
            setTimer(3)
        } else if (v === btnTimer6) {
            setTimer(6)
        } else if (v === btnTimer9) {
            setTimer(9)
        } else if (v === btnTimerOff) {
            setTimer(0)
        } else if (v === reviewLayout) {
            val appPackageName = activity.packageName
            try {
                // The market: scheme opens an installed store app. If no activity can handle it,
                // the catch opens the same listing through its web address.
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }

        } else if (v === licenceLayout) {
            // Both secondary dialogs are shown on the same fragment manager as this one, so they
            // open on top of it.
            val licenseDialog = LicenseDialog().newInstance()
            licenseDialog.show(fragmentManager, "License")
        } else if (v === bugsReportLayout) {
            val bugsReportDialog = WebViewFragment().newInstance(Constants.URL_BUGS_REPORT)
            bugsReportDialog.show(fragmentManager, "Report_Bugs")
        }
    }

    /**
     * Works as a radio group: each case unchecks every box and grays every label, stores the
     * value, then checks and whitens only the chosen pair. For example, a stored 6 leaves only
     * btnTimer6 checked and tvTimer6 white. Any value other than 0, 3, 6 or 9 matches no branch
     * and changes neither the views nor the preference.
     */
    fun setTimer(time: Int) {
        when (time) {
            0 -> {
                for (checkBox in checkBoxes) {
                    checkBox.isChecked = false
                }

                for (textView in textViews) {
                    textView.setTextColor(Color.parseColor("#D5D5D5"))
                }

                app!!.pref!!.timer = 0
                btnTimerOff.isChecked = true
                tvTimerOff.setTextColor(Color.parseColor("#FFFFFF"))
            }
            3 -> {
                for (checkBox in checkBoxes) {
                    checkBox.isChecked = false
                }

                for (textView in textViews) {
                    textView.setTextColor(Color.parseColor("#D5D5D5"))
                }

                app!!.pref!!.timer = 3
                btnTimer3.isChecked = true
                tvTimer3.setTextColor(Color.parseColor("#FFFFFF"))
            }
            6 -> {
                for (checkBox in checkBoxes) {
                    checkBox.isChecked = false
                }

                for (textView in textViews) {
                    textView.setTextColor(Color.parseColor("#D5D5D5"))
                }

                app!!.pref!!.timer = 6
                btnTimer6.isChecked = true
                tvTimer6.setTextColor(Color.parseColor("#FFFFFF"))
            }
            9 -> {
                for (checkBox in checkBoxes) {
                    checkBox.isChecked = false
                }

                for (textView in textViews) {
                    textView.setTextColor(Color.parseColor("#D5D5D5"))
                }

                app!!.pref!!.timer = 9
                btnTimer9.isChecked = true
                tvTimer9.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }
    }

    @OnClick(R.id.btn_ninecam_instagram)
    fun showInstagram() {
        // Restricting the intent to the Instagram package opens the page in that app. If the app
        // is missing, the catch resends the same URI without a package, so any handler such as a
        // browser can take it.
        val uri = "https://instagram.com/sample_account"
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        i.`package` = "com.instagram.android"
        try {
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            // bring up first type of action that can be handled
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }

    }

    @OnClick(R.id.btn_ninecam_facebook)
    fun showFacebook() {
        try {
            // The fb: scheme resolves only when an app registers it. Otherwise the catch opens the
            // page's web address.
            val uri = "fb://feed/sample.page"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            // bring up first type of action that can be handled
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sample.page")))
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style must be set here, before the dialog is created, for the theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.settings_dialog_theme)
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val view = inflater!!.inflate(R.layout.fragment_settings, container, false)

        // Binding fills every @BindView lateinit field and wires the @OnClick methods. Touching
        // those fields before this runs throws.
        ButterKnife.bind(this, view)

        return view
    }

    override fun onStart() {
        super.onStart()

        // Assumes the host is CameraActivity and that its application context is this app's
        // Application subclass; either cast throws otherwise.
        app = (activity as CameraActivity).applicationContext as Application

        checkBoxes = listOf(btnTimerOff, btnTimer3, btnTimer6, btnTimer9)
        textViews = listOf(tvTimerOff, tvTimer3, tvTimer6, tvTimer9)

        btnTimer3.setOnClickListener(this)
        btnTimer6.setOnClickListener(this)
        btnTimer9.setOnClickListener(this)
        btnTimerOff.setOnClickListener(this)

        reviewLayout.setOnClickListener(this)
        licenceLayout.setOnClickListener(this)
        bugsReportLayout.setOnClickListener(this)

        Log.d(TAG, "timer : " + app!!.pref!!.timer)
        Log.d(TAG, "focus : " + app!!.pref!!.focus)
        Log.d(TAG, "grid : " + app!!.pref!!.grid)
        Log.d(TAG, "flash : " + app!!.pref!!.flash)
        Log.d(TAG, "mirror : " + app!!.pref!!.mirror)
        Log.d(TAG, "autosave : " + app!!.pref!!.autoSave)
        Log.d(TAG, "mute : " + app!!.pref!!.mute)
        Log.d(TAG, "location : " + app!!.pref!!.location)
        Log.d(TAG, "mark : " + app!!.pref!!.mark)
        Log.d(TAG, "oldfilter : " + app!!.pref!!.oldFilter)

        // Restores the timer highlight from the stored value through the same path a click uses,
        // rewriting the same value back to the preference.
        setTimer(app!!.pref!!.timer)

        // The switches are filled in before their listeners are attached below, so restoring
        // stored values on a fresh view does not count as a user change or start a permission
        // request.
        sbtnGrid.isChecked = app!!.pref!!.grid
        sbtnFlash.isChecked = app!!.pref!!.flash
        sbtnMirror.isChecked = app!!.pref!!.mirror
        sbtnAutoSave.isChecked = app!!.pref!!.autoSave
        sbtnMute.isChecked = app!!.pref!!.mute
        sbtnLocation.isChecked = app!!.pref!!.location
        sbtnMark.isChecked = app!!.pref!!.mark
        sbtnOldFilter.isChecked = app!!.pref!!.oldFilter
        sbtnSDCard.isChecked = app!!.pref!!.sdCard

        sbtnGrid.setOnCheckedChangeListener(this)
        sbtnFlash.setOnCheckedChangeListener(this)
        sbtnMirror.setOnCheckedChangeListener(this)
        sbtnAutoSave.setOnCheckedChangeListener(this)
        sbtnMute.setOnCheckedChangeListener(this)
        sbtnLocation.setOnCheckedChangeListener(this)
        sbtnMark.setOnCheckedChangeListener(this)
        sbtnOldFilter.setOnCheckedChangeListener(this)
        sbtnSDCard.setOnCheckedChangeListener(this)

        // These run in onStart, after the dialog exists, and stretch the window to the whole
        // screen with the status bar hidden.
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Runs after every dismissal, whether from the back button or outside the dialog, so the
        // host can re-read the preferences.
        settingEventListener?.onSettingEvent()
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView === sbtnGrid) {
            app!!.pref!!.grid = isChecked
        } else if (buttonView === sbtnFlash) {
            app!!.pref!!.flash = isChecked
        } else if (buttonView === sbtnMirror) {
            app!!.pref!!.mirror = isChecked
        } else if (buttonView === sbtnAutoSave) {
            app!!.pref!!.autoSave = isChecked
        } else if (buttonView === sbtnMute) {
            // Mute is not stored directly; checkShutterSound decides whether this device may keep
            // it on.
            checkShutterSound(isChecked)
        } else if (buttonView === sbtnLocation) {
            if (isChecked) {
                // Only turning the switch on needs permission. The value is stored later by
                // accessFineLocation, or the switch is reset by the denied or never-ask handlers.
                SettingsDialogPermissionsDispatcher.accessFineLocationWithCheck(this)
            } else {
                app!!.pref!!.location = isChecked
            }
        } else if (buttonView === sbtnMark) {
            app!!.pref!!.mark = isChecked
        } else if (buttonView === sbtnOldFilter) {
            app!!.pref!!.oldFilter = isChecked

            // The filter type is the reverse of the switch: old filter on gives filterType 0, off
            // gives 1.
            if (app!!.pref!!.oldFilter) {
                app!!.filterType = 0
            } else {
                app!!.filterType = 1
            }

            Log.d(TAG, "filterType : " + app!!.filterType)
        } else if (buttonView === sbtnSDCard) {
            // The number of storages reported decides the branch. With exactly one, SD-card saving
            // is refused, the switch is forced off and a toast explains why. With more than one,
            // turning the switch on requests storage permission. An empty list matches neither
            // branch and leaves the preference unchanged.
            val storages = StorageUtils.getStorageData(activity)

            when {
                storages!!.size == 1 -> {
                    app!!.pref!!.sdCard = false
                    sbtnSDCard.isChecked = false
                    Toast.makeText(activity, R.string.msg_sdcard_disable, Toast.LENGTH_SHORT).show()
                }
                storages.size > 1 -> {
                    if (isChecked) {
                        SettingsDialogPermissionsDispatcher.readExternalStorageWithCheck(this)
                    } else {
                        app!!.pref!!.sdCard = false
                        sbtnSDCard.isChecked = false
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The annotated permission methods are called only if the result is forwarded here;
        // without this they never run after the system prompt.
        SettingsDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun readExternalStorage() {
        // Runs only once both storage permissions are held. The preference is copied from the
        // switch after it is forced on, so both agree.
        sbtnSDCard.isChecked = true
        app!!.pref!!.sdCard = sbtnSDCard.isChecked
        // ACTION_OPEN_DOCUMENT_TREE exists only from API 21 on. Below that, only the flag is set
        // and no folder is chosen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 200)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only a successful result for the folder-picker request code used in
        // readExternalStorage; cancellations and other codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                200 -> {
                    // A successful folder pick is expected to carry data; a null intent here would
                    // throw.
                    val treeUri = data!!.data

                    val pickedDir = DocumentFile.fromTreeUri(activity, treeUri)

                    activity.grantUriPermission(activity.packageName, treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Taking persistable permission keeps the tree URI usable after the app
                        // restarts. Without it, the stored location could not be written to later.
                        activity.contentResolver
                                .takePersistableUriPermission(treeUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }

                    val filePath = pickedDir!!.uri.toString()

                    // The tree URI string is stored, not a file path, so later writes must go
                    // through DocumentFile or the content resolver.
                    app!!.pref!!.sdCardSaveLocation = filePath

                    // findFile returns null when no child with that name exists. In that case the
                    // subfolder is created, so repeated picks do not create duplicates.
                    val localfolder = pickedDir.findFile("9CAM")

                    if (localfolder == null || !localfolder.exists()) {
                        pickedDir.createDirectory("9CAM")
                    }
                }
            }
        }
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showRationaleForReadExternalStorage(request: PermissionRequest) {
        // 퍼미션(권한확인) 요청 다이얼로그를 사용자에게 보여줘야할 필요가 있을때 호출됨
        // PermissionRequest 객체를 통해 권한의 부여 유무를 호출한 쪽으로 전달할 수 있다.
        request.proceed()
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showDeniedForReadExternalStroage() {
        // 권한요청에서 거부시에 어떤 Action을 할 것인지를 결정하는 메소드를 호출한다.
        showAppPermissionSettingsDialog(R.string.permission_read_external_storage_deny)
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showNeverAskAgainForReadExteranlStoage() {
        // "다시 물어보지 않음"을 선택하고 계속 권한요청을 한경우 이 메소드를 호출합니다.
        showAppPermissionSettingsDialog(R.string.permission_read_external_storage_ask_again)
    }

    /**
     * Mute is refused when Build.MODEL starts with any entry in notSupportedSutterMute, so model
     * variants sharing a listed prefix are treated alike.
     */
    private fun checkShutterSound(isChecked: Boolean) {
        // set when the device model is one that cannot mute the shutter sound
        var matchFlag = false
        for (index in 0..notSupportedSutterMute.size - 1) {
            if (Build.MODEL.startsWith(notSupportedSutterMute[index])) {
                matchFlag = true
                break
            }
        }

        if (!matchFlag) {
            // Supported device: the chosen state is stored and the switch is set to match.
            app!!.pref!!.mute = isChecked
            sbtnMute.isChecked = isChecked
        } else {
            // Unsupported device: the preference is forced off at once. The switch itself goes
            // back off only when the dialog's button is pressed.
            app!!.pref!!.mute = false
            MaterialDialog.Builder(activity)
                    .content("지원하지 않는 기기 입니다.")
                    .positiveText(R.string.button_allow)
                    .onPositive { dialog, which ->
                        app!!.pref!!.mute = false
                        sbtnMute.isChecked = false
                    }
                    .theme(Theme.LIGHT)
                    .show()
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun accessFineLocation() {
        // Runs once both location permissions are held. The stored value is read back from the
        // switch, so it is true.
        sbtnLocation.isChecked = true
        app!!.pref!!.location = sbtnLocation.isChecked
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun showRationaleForAccessFineLocation(request: PermissionRequest) {
        // Continues straight to the system prompt without showing an explanation first.
        request.proceed()
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun showDeniedForAccessFineLocation() {
        // The switch is turned back off here because the user had switched it on to trigger the
        // request.
        sbtnLocation.isChecked = false
        showAppPermissionSettingsDialog(R.string.permission_access_location_deny)
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun showNeverAskAgainAccessFineLocation() {
        // Same reset as a plain denial. Only the message in the settings dialog differs.
        sbtnLocation.isChecked = false
        showAppPermissionSettingsDialog(R.string.permission_access_location_ask_again)
    }

    /**
     * Used as the positive button of showRationalDialog; it resumes the pending permission
     * request.
     */
    private class RationalDialogPositiveCallback(private val request: PermissionRequest) : MaterialDialog.SingleButtonCallback {

        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            request.proceed()
        }
    }

    /**
     * Used as the negative button of showRationalDialog; cancelling routes the request to its
     * denied handler.
     */
    private class RationalDialogNegativeCallback(private val request: PermissionRequest) : MaterialDialog.SingleButtonCallback {

        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            request.cancel()
        }
    }

    /**
     * Builds a two-button explanation dialog whose buttons proceed with or cancel the given
     * request.
     */
    private fun showRationalDialog(@StringRes messageResID: Int, request: PermissionRequest) {
        MaterialDialog.Builder(activity)
                .content(messageResID)
                .positiveText(R.string.button_allow)
                .onPositive(RationalDialogPositiveCallback(request))
                .negativeText(R.string.button_deny)
                .onNegative(RationalDialogNegativeCallback(request))
                .theme(Theme.LIGHT)
                .show()
    }

    /**
     * The positive button opens this app's system details screen, built from a package: URI of its
     * own package name, so permissions can be changed there. The negative button only closes the
     * dialog.
     */
    private fun showAppPermissionSettingsDialog(@StringRes messageResID: Int) {
        MaterialDialog.Builder(activity)
                .content(messageResID)
                .positiveText(R.string.button_allow)
                .onPositive { dialog, which ->
                    val intent = Intent()

                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", activity.packageName, null)
                    intent.data = uri
                    startActivity(intent)
                }
                .negativeText(R.string.button_deny)
                .onNegative { dialog, _ -> dialog.dismiss() }
                .theme(Theme.LIGHT)
                .show()
    }

    /**
     * Replaces any earlier listener; only one is kept at a time.
     */
    fun setOnSettingEventListener(listener: SettingEventListener) {
        settingEventListener = listener
    }

    companion object {

        private val TAG = SettingsDialog::class.java.name

        private var MY_PERMISSION_GPS = 500

        /**
         * Device model prefixes for which mute is refused. Matching uses startsWith, not equality.
         */
        private val notSupportedSutterMute = arrayOf("LG-F300", "LG-F320")
    }
}
