package com.renredex.ninecam

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun pauseFrames() {
        // The intro image cycles forever; frames run only as far as a test moves the clock.
        ShadowChoreographer.setPaused(true)
    }

    @Test
    fun startsWithThreeBoxesAndPager() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity came up: " + activity.title)
        assertEquals(3, activity.viewPager.adapter!!.count)
        assertFalse(activity.cbCamera.isChecked)
        assertFalse(activity.isFinishing)
    }
}
