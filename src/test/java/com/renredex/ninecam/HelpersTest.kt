/*
 * Unit-checks small helpers: the hex codec in AESCryptor, the ordering and equality of Size and
 * AspectRatio, the degree/minute/second formatting in Application.GPS, and the favourite counter
 * in the app's preferences.
 */
package com.renredex.ninecam

import com.renredex.ninecam.Utils.AspectRatio
import com.renredex.ninecam.Utils.Size
import com.renredex.ninecam.jni.AESCryptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun hexConversionsRoundTripAndEdgeCases() {
        val bytes = byteArrayOf(0x0A, 0xFF.toByte(), 0x00, 0x7F)
        // The output is lower-case with two digits per byte, so 0xFF writes ff and 0x00 writes 00.
        assertEquals("0aff007f", AESCryptor.bytes2HexStr(bytes))
        assertArrayEquals(bytes, AESCryptor.hexStr2Bytes("0aff007f"))
        // An odd length drops the last digit; empty input and empty data give null.
        assertArrayEquals(byteArrayOf(0xAB.toByte()), AESCryptor.hexStr2Bytes("abc"))
        assertNull(AESCryptor.hexStr2Bytes(""))
        assertNull(AESCryptor.bytes2HexStr(ByteArray(0)))
    }

    @Test
    fun sizeOrdersByAreaAndComparesByDimensions() {
        // Ordering goes by area (12 > 10, and 3×4 ties with 2×6 at 12), while equality needs the
        // same width and height.
        assertTrue(Size(4, 3) > Size(2, 5))
        assertEquals(0, Size(3, 4).compareTo(Size(2, 6)))
        assertNotEquals(Size(3, 4), Size(4, 3))
        assertEquals(Size(640, 480), Size(640, 480))
        assertEquals(Size(640, 480).hashCode(), Size(640, 480).hashCode())
        assertEquals("640x480", Size(640, 480).toString())
    }

    @Test
    fun aspectRatiosReduceMatchAndOrderByValue() {
        // Ratios reduce to lowest terms, so 1920:1080 and 1280:720 are both 16:9 and hash alike;
        // sorting goes by value, 1 < 1.33 < 1.78.
        assertEquals(AspectRatio(1920, 1080), AspectRatio(1280, 720))
        assertEquals(1, hashSetOf(AspectRatio(1920, 1080), AspectRatio(1280, 720)).size)
        assertTrue(AspectRatio(16, 9).matches(Size(1920, 1080)))
        assertFalse(AspectRatio(4, 3).matches(Size(1920, 1080)))
        assertEquals(AspectRatio(16, 9), sortedSetOf(AspectRatio(4, 3), AspectRatio(16, 9), AspectRatio(1, 1)).last())
    }

    @Test
    fun gpsWritesDegreesMinutesSecondsAndHemispheres() {
        // 79.948862 gives 79 degrees; 0.948862 × 60 = 56.93172 gives 56 minutes; 0.93172 × 60 =
        // 55.903 seconds, written over 1000. The sign is dropped, and the hemisphere comes from
        // the Ref helpers.
        assertEquals("79/1,56/1,55903/1000,", Application.GPS.convert(-79.948862))
        assertEquals("S", Application.GPS.latitudeRef(-1.0))
        // A latitude of zero counts as north.
        assertEquals("N", Application.GPS.latitudeRef(0.0))
        assertEquals("W", Application.GPS.longitudeRef(-0.5))
        assertEquals("E", Application.GPS.longitudeRef(12.0))
    }

    @Test
    fun favouriteCounterCountsUpAndDownToZero() {
        val pref = freshApp().pref!!
        // Two positive calls give 2, so each adds one whatever its value; the zero and negative
        // calls count down and stop at 0.
        pref.setSharedFravoritePreferences("fav", 5)
        pref.setSharedFravoritePreferences("fav", 1)
        assertEquals(2, pref.getSharedPreferences("fav", -1))
        pref.setSharedFravoritePreferences("fav", 0)
        pref.setSharedFravoritePreferences("fav", -3)
        pref.setSharedFravoritePreferences("fav", -3)
        assertEquals(0, pref.getSharedPreferences("fav", -1))
    }
}
