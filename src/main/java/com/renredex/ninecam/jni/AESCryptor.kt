/*
 * Wraps native crypt and read functions and adds hex conversion helpers. The native library loads
 * only when an AESCryptor is constructed, so one must be created before calling the companion's
 * external functions.
 */
package com.renredex.ninecam.jni

import kotlin.jvm.JvmStatic

class AESCryptor {
    init {
        System.loadLibrary("native-lib")
    }

    companion object {
        @JvmStatic
        external fun crypt(data: ByteArray, time: Long, mode: Int): ByteArray;

        @JvmStatic
        external fun read(path: String, time: Long): ByteArray;

        val ENCRYPT = 0
        val DECRYPT = 1

        fun hexStr2Bytes(hexStr: String): ByteArray? {
            var d: ByteArray? = null
            // Empty input gives null. An odd length drops the last character, so "abc" yields one
            // byte, 0xAB.
            if (hexStr.length < 1) return d
            d = ByteArray(hexStr.length / 2)
            for (i in 0 until hexStr.length / 2) {
                // Each pair is read as two hex digits, so "7f" gives 7*16+15 = 127. A non-hex
                // character throws NumberFormatException.
                val h = hexStr.substring(2 * i, 2 * i + 1).toInt(16)
                val l = hexStr.substring(2 * i + 1, 2 * i + 2).toInt(16)
                d[i] = (h * 16 + l).toByte()
            }
            return d
        }

        fun bytes2HexStr(data: ByteArray?): String? {
            // Null or empty input returns null, not an empty string.
            if (data == null || data.size == 0) return null
            val sb = StringBuffer()
            for (i in 0 until data.size) {
                // Masking maps negative bytes into 0–255. Values below 16 get a leading zero so
                // each byte takes two characters, so 0x0A becomes "0a".
                if (data.get(i).toInt() and 0xFF < 16) sb.append("0")
                sb.append(java.lang.Long.toHexString(data.get(i).toLong() and 0xFF))
            }
            return sb.toString()
        }

    }

}
