/*
 * Exercises the settings dialog opened from CameraActivity's option button and found by the tag
 * "Settings". Each switch or choice is checked for what it writes to app.pref, how the dialog
 * redraws, and what it launches. Permission prompts are caught as the started activity-for-result
 * and answered by feeding a result intent back, so the dialog's own result handling runs. The SD
 * card and rating tests also control which volumes and activities exist, and the SD card test ends
 * by taking a photo to show the stored folder is used.
 */
package com.renredex.ninecam.Fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.renredex.ninecam.Activity.CameraActivity
import com.renredex.ninecam.Application
import com.renredex.ninecam.R
import com.renredex.ninecam.Utils.Constants
import com.renredex.ninecam.assertOpensAppSettings
import com.renredex.ninecam.click
import com.renredex.ninecam.onboardedApp
import com.renredex.ninecam.host.SdCardStandIn
import com.renredex.ninecam.launch
import com.renredex.ninecam.runFrames
import com.renredex.ninecam.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * These are the extra keys under which the platform's permission request intent carries the
 * requested names and, in the result, one grant code per name.
 */
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {

    private lateinit var app: Application
    private lateinit var activity: CameraActivity

    @Before
    fun setUp() {
        app = onboardedApp()
        activity = launch(CameraActivity::class.java)
    }

    /**
     * Opening the dialog releases the camera; close() goes through the back button, which reopens
     * it.
     */
    private fun openSettings(): SettingsDialog {
        click(activity.btnOption)
        runFrames(32)
        return activity.fragmentManager.findFragmentByTag("Settings") as SettingsDialog
    }

    private fun close(settings: SettingsDialog) {
        click(settings.btnBack)
        runFrames(32)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** The system's permission prompt, as the dialog's request reaches it. */
    private fun permissionPrompt() = shadowOf(activity).nextStartedActivityForResult

    /** The prompt answers; the framework hands the answer to the dialog. */
    private fun answer(prompt: org.robolectric.shadows.ShadowActivity.IntentForResult, result: Int) {
        val names = prompt.intent.getStringArrayExtra(PERMISSION_NAMES)!!
        // Every name gets the same code, so a single call grants or denies the whole request.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent()
                .putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size) { result }))
    }

    @Test
    fun timerChoiceIsStoredShownAndReadBack() {
        val settings = openSettings()
        // The timer starts off; picking 6 stores 6, checks only the third box and turns its label
        // white, while the other labels stay #D5D5D5.
        assertTrue(settings.btnTimerOff.isChecked)
        settings.btnTimer6.performClick()
        assertEquals(6, app.pref!!.timer)
        assertEquals(listOf(false, false, true, false), settings.checkBoxes.map { it.isChecked })
        assertEquals(listOf("#D5D5D5", "#D5D5D5", "#FFFFFF", "#D5D5D5").map { Color.parseColor(it) },
                settings.textViews.map { it.currentTextColor })
        close(settings)

        // A fresh open shows the stored choice.
        val again = openSettings()
        assertEquals(listOf(false, false, true, false), again.checkBoxes.map { it.isChecked })
    }

    @Test
    fun switchesAreStoredAndClosingReopensCameraWithThem() {
        val settings = openSettings()
        assertEquals(null, activity.camera.mCameraInstance)
        settings.sbtnGrid.performClick()
        settings.sbtnFlash.performClick()
        // Old filter on gives filterType 0 and off gives 1, the same rule ApplicationTest sees in
        // onCreate.
        settings.sbtnOldFilter.performClick()
        assertTrue(app.pref!!.grid && app.pref!!.flash && app.pref!!.oldFilter)
        assertEquals(0, app.filterType)
        settings.sbtnOldFilter.performClick()
        assertEquals(1, app.filterType)
        // mark starts true, so one click turns it off.
        settings.sbtnMark.performClick()
        assertFalse(app.pref!!.mark)
        close(settings)

        // Closing reopens the camera with the new settings: the grid shows, and the switches read
        // back from the preferences.
        assertNotNull(activity.camera.mCameraInstance)
        assertEquals(View.VISIBLE, activity.gridLayout.visibility)
        val again = openSettings()
        assertTrue(again.sbtnGrid.isChecked && again.sbtnFlash.isChecked)
        assertFalse(again.sbtnMark.isChecked || again.sbtnOldFilter.isChecked)
    }

    @Test
    fun muteIsRefusedOnListedModels() {
        // On the default model, one click turns mute on.
        openSettings().sbtnMute.performClick()
        assertTrue(app.pref!!.mute)

        // With this model the dialog refuses mute. The first click turns the stored true off, and
        // the second tries to turn it on again and is refused. That leaves false and a dialog
        // whose positive button unchecks the switch.
        ShadowBuild.setModel("LG-F320K")
        val settings = openSettings()
        settings.sbtnMute.performClick()
        settings.sbtnMute.performClick()
        assertFalse(app.pref!!.mute)
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertFalse(settings.sbtnMute.isChecked)
    }

    @Test
    fun locationIsStoredOnlyWhenGranted() {
        val settings = openSettings()
        // Turning location on first asks for fine and coarse location, and the preference stays
        // false until the answer comes.
        settings.sbtnLocation.performClick()
        val prompt = permissionPrompt()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                prompt.intent.getStringArrayExtra(PERMISSION_NAMES)!!.toList())
        assertFalse(app.pref!!.location)

        // Grants are also set on the app so that any permission check after the answer agrees with
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        answer(prompt, PackageManager.PERMISSION_GRANTED)
        assertTrue(app.pref!!.location)
        assertTrue(settings.sbtnLocation.isChecked)

        // Turning the switch off clears the preference at once.
        settings.sbtnLocation.performClick()
        assertFalse(app.pref!!.location)
    }

    @Test
    fun deniedLocationTurnsSwitchOffAndOffersAppSettings() {
        val settings = openSettings()
        settings.sbtnLocation.performClick()
        // A denial unchecks the switch, keeps the preference off and shows the ask-again text with
        // a way to the app settings page.
        answer(permissionPrompt(), PackageManager.PERMISSION_DENIED)
        assertFalse(settings.sbtnLocation.isChecked)
        assertFalse(app.pref!!.location)

        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.permission_access_location_ask_again), dialog.contentView!!.text.toString())
        assertOpensAppSettings(activity, dialog)
    }

    @Test
    fun sdCardStaysOffWithOneVolume() {
        val settings = openSettings()
        // With only the built-in volume, turning the SD card switch on is undone at once and a
        // toast explains why.
        settings.sbtnSDCard.performClick()
        assertFalse(settings.sbtnSDCard.isChecked)
        assertFalse(app.pref!!.sdCard)
        assertEquals(activity.getString(R.string.msg_sdcard_disable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sdCardFolderIsPickedStoredAndUsedForPhotos() {
        // After SdCardStandIn.insert(), the switch stays on and opens the document-tree picker.
        val card = SdCardStandIn.insert()
        val settings = openSettings()
        settings.sbtnSDCard.performClick()
        assertTrue(app.pref!!.sdCard)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(SdCardStandIn.treeUri()))
        // The chosen tree is stored as a content URI under SdCardStandIn.AUTHORITY, and the app's
        // photo folder is created on the card.
        assertTrue(app.pref!!.sdCardSaveLocation.startsWith("content://" + SdCardStandIn.AUTHORITY))
        assertTrue(File(card, "9CAM").isDirectory)
        // Picking the same folder again makes no second folder.
        click(activity.btnOption)
        // Picking the same tree again still leaves a single folder; the card's Android directory
        // is left out of the count.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(SdCardStandIn.treeUri()))
        assertEquals(listOf("9CAM"), card.list()!!.filter { it != "Android" })
        close(settings)

        app.pref!!.autoSave = true
        // With autoSave on, the shutter saves straight to the card. The save counts as done once
        // the shutter is enabled again and the picker button shows a thumbnail.
        click(activity.btnShutter)
        waitFor { activity.btnShutter.isEnabled && activity.btnImagePicker.drawable != null }
        val saved = File(card, "9CAM").listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        assertEquals(480, android.graphics.BitmapFactory.decodeFile(saved.path).width)
    }

    @Test
    fun rateOpensStoreOrItsWebPage() {
        val settings = openSettings()
        settings.reviewLayout.performClick()
        assertEquals("market://details?id=com.renredex.ninecam", shadowOf(activity).nextStartedActivity.dataString)

        // With no store app, the store's web page opens in the browser.
        val web = "https://play.google.com/store/apps/details?id=com.renredex.ninecam"
        // Registering only a browser for the https page and turning on checkActivities leaves the
        // market intent unresolved, so the dialog falls back to the web page.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        shadowOf(app).checkActivities(true)
        settings.reviewLayout.performClick()
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun licencesListTheLibraries() {
        openSettings().licenceLayout.performClick()
        // The licence dialog is added through a fragment transaction, so pending transactions are
        // executed before it is looked up by tag.
        activity.fragmentManager.executePendingTransactions()
        val licences = activity.fragmentManager.findFragmentByTag("License") as LicenseDialog
        val list = (licences.dialog as android.app.AlertDialog).listView
        // The list has one row per entry of R.array.licenses.
        assertEquals(activity.resources.getStringArray(R.array.licenses).size, list.adapter.count)
    }

    @Test
    fun bugReportOpensTheWebPage() {
        openSettings().bugsReportLayout.performClick()
        activity.fragmentManager.executePendingTransactions()
        val page = activity.fragmentManager.findFragmentByTag("Report_Bugs") as WebViewFragment
        assertEquals(Constants.URL_BUGS_REPORT, shadowOf(page.view as android.webkit.WebView).lastLoadedUrl)
    }
}
