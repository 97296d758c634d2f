package com.renredex.ninecam

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import com.renredex.ninecam.host.MediaStoreStandIn
import com.renredex.ninecam.host.SdCardStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Gets the app ready for a test: frames run only as far as the test moves the clock (the intro
 * image cycles forever), and the preferences singleton, which outlives each test's application,
 * starts empty.
 */
fun freshApp(): Application {
    ShadowChoreographer.setPaused(true)
    // The host's media store and SD card keep static state that no resetter clears between tests.
    MediaStoreStandIn.reset()
    SdCardStandIn.reset()
    val app = RuntimeEnvironment.getApplication() as Application
    app.pref!!.prefs!!.edit().clear().commit()
    return app
}

/** Clicks like a finger: the click listeners' debounce is released on the next frame. */
fun click(view: View) {
    view.performClick()
    runFrames(16)
}

/** Moves the clock frame by frame, so animations run through to their end. */
fun runFrames(millis: Long) {
    repeat((millis / 16).toInt()) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
}

/** Starts an activity as the launcher does and lets its first frame attach and lay out its views. */
fun <T : Activity> start(activityClass: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(activityClass).setup().also { runFrames(16) }

fun <T : Activity> launch(activityClass: Class<T>): T = start(activityClass).get()

/** Lets worker threads finish and hand their results to the main thread. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
}

/** A fresh app on the phone, past the onboarding: camera, microphone and storage are granted. */
fun onboardedApp(): Application {
    val app = freshApp()
    setUpPhone(app)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    return app
}

fun touch(view: View, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
}

/** The permission dialog's positive button opens this app's page in the system settings. */
fun assertOpensAppSettings(activity: Activity, dialog: MaterialDialog) {
    dialog.getActionButton(DialogAction.POSITIVE).performClick()
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals("package:" + activity.packageName, intent.dataString)
}

/** The phone the camera screen runs on: an accelerometer, a back camera (id 0) and a front camera (id 1). */
fun setUpPhone(app: Application) {
    shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
}
