/*
 * Wraps a SharedPreferences object in overloaded getters and setters for Boolean, Int and String,
 * plus a counter that is bumped up or down. Every method dereferences prefs with !!, so a subclass
 * must assign it first. Writes use edit() then commit(), which stores them synchronously.
 */
package com.renredex.ninecam.Utils

import android.content.SharedPreferences

open class SharedPrefHelper {
    var prefs: SharedPreferences? = null

    fun getSharedPreferences(key: String, defaultVal: Boolean): Boolean {
        return prefs!!.getBoolean(key, defaultVal)
    }

    fun getSharedPreferences(key: String, defaultVal: String): String {
        return prefs!!.getString(key, defaultVal)
    }

    fun getSharedPreferences(key: String, defaultVal: Int): Int {
        return prefs!!.getInt(key, defaultVal)
    }

    fun setSharedPreferences(key: String, value: Boolean) {
        val editor = prefs!!.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    fun setSharedPreferences(key: String, value: Int) {
        val editor = prefs!!.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun setSharedPreferences(key: String, value: String) {
        val editor = prefs!!.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * The sign of div only picks the direction: a positive div adds one to the stored count, and
     * zero or a negative div takes one away, stopping at 0. For example, stored 3 with div 7 gives
     * 4, and stored 0 with div -5 gives -1, clamped to 0.
     */
    fun setSharedFravoritePreferences(key: String, div: Int) {
        var div = div
        val editor = prefs!!.edit()
        // A missing key counts as 0.
        val count = getSharedPreferences(key, 0)
        if (div > 0) {
            div = count + 1
        } else {
            div = count - 1
            if (div < 0) {
                div = 0
            }
        }
        editor.putInt(key, div)
        editor.commit()
    }
}
