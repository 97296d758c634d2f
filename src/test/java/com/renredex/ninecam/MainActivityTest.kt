/*
 * Drives the onboarding screen of MainActivity on a fresh app. Three check boxes each ask for one
 * group of permissions, a three-page pager shows an intro that cycles, and the screen hands off to
 * CameraActivity once all permissions are held. Permission requests are read from the shadow
 * activity and answered by calling onRequestPermissionsResult directly, with grants set on the
 * shadow app first where the code must see them as held. After a denial the message depends on the
 * rationale flag: with none, the dialog offers the app settings page; with one, it shows the
 * denied message.
 */
package com.renredex.ninecam

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.renredex.ninecam.Activity.CameraActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshApp()
    }

    private fun start(): MainActivity = launch(MainActivity::class.java)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun startsWithThreeBoxesPagerAndCyclingIntro() {
        val activity = start()
        println("MainActivity came up: " + activity.title)
        assertEquals(3, activity.viewPager.adapter!!.count)
        assertFalse(activity.cbCamera.isChecked || activity.cbMicrophone.isChecked || activity.cbLibrary.isChecked)
        assertFalse(activity.isFinishing)

        // Each fade of the preview steps the intro on, round and round.
        for (step in 1..4) {
            runFrames(1100)
            assertEquals(step % 3, activity.intro)
        }

        // Scrolling page 0 slides the first page out by the screen width.
        activity.viewPager.beginFakeDrag()
        // Half a page of drag gives a half-screen shift on both layouts, checked within a
        // twentieth of the screen width.
        activity.viewPager.fakeDragBy(-activity.viewPager.width / 2f)
        assertEquals(-activity.screenW / 2f, activity.firstLayout.translationX, activity.screenW / 20f)
        // ... while the second page's layout comes in halfway to its place.
        assertEquals(activity.screenW / 2f, activity.secondLayout.translationX, activity.screenW / 20f)
    }

    @Test
    fun grantThroughDispatcherTicksAndDisablesBox() {
        val activity = start()
        // A click only starts the request; the box stays unticked until the result grants it.
        click(activity.cbCamera)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        assertFalse(activity.cbCamera.isChecked)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once granted, the box is ticked, disabled and drawn in #FF788C, and the activity stays
        // open while other groups still lack grants.
        assertTrue(activity.cbCamera.isChecked)
        assertFalse(activity.cbCamera.isEnabled)
        assertEquals(Color.parseColor("#FF788C"), activity.cbCamera.currentTextColor)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun storageBoxAsksForBothPermissions() {
        val activity = start()
        click(activity.cbLibrary)
        val request = shadowOf(activity).lastRequestedPermission
        // Library access asks for read and write storage in one request, which is answered with
        // one code per name.
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.cbLibrary.isChecked)
        assertFalse(activity.cbLibrary.isEnabled)
    }

    @Test
    fun allThreeGrantedOpensCameraAndFinishes() {
        // With all four permissions already held, launching at once starts CameraActivity and
        // finishes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun neverAskAgainOffersTheAppSettingsPage() {
        val activity = start()
        click(activity.cbMicrophone)
        val request = shadowOf(activity).lastRequestedPermission
        // No rationale is set, so this denial is treated as never ask again: the dialog carries
        // the ask-again text and leads to the app settings page.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.permission_record_audio_ask_again), dialog.contentView!!.text.toString())
        assertOpensAppSettings(activity, dialog)
        assertFalse(activity.cbMicrophone.isChecked)
    }

    @Test
    fun rationaleGoesOnToPromptAndDenialShowsDeniedMessage() {
        // With a rationale set, the click still goes straight to the system prompt, and the later
        // denial shows the denied message instead.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val activity = start()
        click(activity.cbCamera)
        // The rationale proceeds straight to the system prompt.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_camera_deny), latestDialog().contentView!!.text.toString())

        // Declining the dialog leaves the box unticked and enabled.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(activity.cbCamera.isChecked)
        assertTrue(activity.cbCamera.isEnabled)
    }
}
