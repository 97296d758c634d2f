/*
 * Checks what the application's onCreate sets up under Robolectric: the native crypt call answers,
 * the font path is configured, the filter type follows the oldFilter preference, and location
 * updates are requested only when the location preference is on and fine location is granted. Each
 * test calls onCreate again on the same instance after changing a preference or a grant, so each
 * assertion reads the state left by the latest call.
 */
package com.renredex.ninecam

import android.Manifest
import android.content.Context
import android.location.LocationManager
import com.renredex.ninecam.jni.AESCryptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    @Test
    fun startLoadsLibrarySetsFontAndFilterSet() {
        val app = freshApp()
        // The native library answers: the stand-in hands the data back unchanged.
        assertArrayEquals(byteArrayOf(1, 2, 3), AESCryptor.crypt(byteArrayOf(1, 2, 3), 0L, AESCryptor.DECRYPT))
        assertEquals("fonts/NotoSans-Regular.ttf", CalligraphyConfig.get().fontPath)
        // A fresh app has filter type 1; setting oldFilter and running onCreate again gives 0.
        assertEquals(1, app.filterType)

        app.pref!!.oldFilter = true
        app.onCreate()
        assertEquals(0, app.filterType)
    }

    @Test
    fun startAsksForLocationOnlyWhenSetAndPermitted() {
        val app = freshApp()
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        app.pref!!.location = true
        app.onCreate()
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.onCreate()
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
    }
}
