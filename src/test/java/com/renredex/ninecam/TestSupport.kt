package com.renredex.ninecam

import android.app.Activity
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
fun <T : Activity> launch(activityClass: Class<T>): T =
        Robolectric.buildActivity(activityClass).setup().get().also { runFrames(16) }
