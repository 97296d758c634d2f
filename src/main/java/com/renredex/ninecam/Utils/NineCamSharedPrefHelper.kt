/*
 * Gives the camera app's stored settings as typed properties, each read and written under one key
 * in a single private SharedPreferences file. getInstance creates one shared instance and gives it
 * the preferences through the inherited prefs field. Every property then goes through the base
 * class's overloaded get and set helpers, so getInstance must run before any property is used.
 * Each getter gives its own default when the key has never been written, and each setter commits
 * before it returns.
 */
package com.renredex.ninecam.Utils

import android.content.Context

/**
 * With the constructor private, getInstance is the only way to get an object, and it sets prefs
 * before handing one out.
 */
class NineCamSharedPrefHelper private constructor() : SharedPrefHelper() {
    companion object {
        val PREFERENCE_NAME: String = "NINE_CAM_PREF"
        val PREFERENCE_CODE: String = "PREFERENCE_CODE"
        val TIMER = "TIMER"
        val FOCUS = "FOCUS"
        val GRID = "GRID"
        val FLASH = "FLASH"
        val MIRROR = "MIRROR"
        val AUTOSAVE = "AUTOSAVE"
        val MUTE = "MUTE"
        val LOCATION = "LOCATION"
        val MARK = "MARK"
        val OLDFILTER = "OLDFILTER"
        val SDCARD = "SDCARD"
        val SDCARD_SAVE_LOCATION = "SDCARD_SAVE_LOCATION"
        val LATEST_FILTER = "LATEST_FILTER"
        val LATEST_INTENSITY = "LATEST_INTENSITY"
        val APP_OPENED_COUNT = "APP_OPENED_COUNT"
        val IS_SHOW_FEEDBACK_DIALOG = "IS_SHOW_FEEDBACK_DIALOG"

        private var mCtx: Context? = null
        private var instance: NineCamSharedPrefHelper? = null
        private var PREFERENCE_VER_CODE = 1
        /**
         * Only the first call opens the preferences file. Later calls return the same instance and
         * prefs, whatever context they pass in.
         */
        fun getInstance(context: Context): NineCamSharedPrefHelper {
            mCtx = context

            if (instance == null) {
                instance = NineCamSharedPrefHelper()
                instance!!.prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
            }
            return instance!!
        }
    }

    /**
     * Reads 1 when no version has been stored.
     */
    var prefVer: Int
        get() = getSharedPreferences(PREFERENCE_CODE, 1)
        set(ver) = setSharedPreferences(PREFERENCE_CODE, ver)
    /**
     * Defaults to 0 until a timer value is saved.
     */
    var timer: Int
        get() = getSharedPreferences(TIMER, 0)
        set(time) = setSharedPreferences(TIMER, time)
    var focus: Boolean
        get() = getSharedPreferences(FOCUS, false)
        set(value) = setSharedPreferences(FOCUS, value)
    var grid: Boolean
        get() = getSharedPreferences(GRID, false)
        set(value) = setSharedPreferences(GRID, value)
    var flash: Boolean
        get() = getSharedPreferences(FLASH, false)
        set(value) = setSharedPreferences(FLASH, value)
    var mirror: Boolean
        get() = getSharedPreferences(MIRROR, false)
        set(value) = setSharedPreferences(MIRROR, value)
    var autoSave: Boolean
        get() = getSharedPreferences(AUTOSAVE, false)
        set(value) = setSharedPreferences(AUTOSAVE, value)
    var mute: Boolean
        get() = getSharedPreferences(MUTE, false)
        set(value) = setSharedPreferences(MUTE, value)
    var location: Boolean
        get() = getSharedPreferences(LOCATION, false)
        set(value) = setSharedPreferences(LOCATION, value)
    /**
     * Unlike the other switches, mark reads true when the key is absent.
     */
    var mark: Boolean
        get() = getSharedPreferences(MARK, true)
        set(value) = setSharedPreferences(MARK, value)
    var oldFilter: Boolean
        get() = getSharedPreferences(OLDFILTER, false)
        set(value) = setSharedPreferences(OLDFILTER, value)
    /**
     * Reads 9 when no filter has been saved; intensity below reads 100 in the same case.
     */
    var latestFilter: Int
        get() = getSharedPreferences(LATEST_FILTER, 9)
        set(value) = setSharedPreferences(LATEST_FILTER, value)
    var latestFilterIntensity: Int
        get() = getSharedPreferences(LATEST_INTENSITY, 100)
        set(value) = setSharedPreferences(LATEST_INTENSITY, value)
    var sdCard: Boolean
        get() = getSharedPreferences(SDCARD, false)
        set(value) = setSharedPreferences(SDCARD, value)
    var sdCardSaveLocation: String
        get() = getSharedPreferences(SDCARD_SAVE_LOCATION, "")
        set(value) = setSharedPreferences(SDCARD_SAVE_LOCATION, value)
    /**
     * A plain stored Int, so raising it means reading it and then setting the new value.
     */
    var appOpenedCount: Int
        get() = getSharedPreferences(APP_OPENED_COUNT, 0)
        set(value) = setSharedPreferences(APP_OPENED_COUNT, value)
    /**
     * Defaults to true. The JvmName annotations keep the Java accessors as getIsShowFeedbackDialog
     * and setIsShowFeedbackDialog instead of Kotlin's usual isShowFeedbackDialog and
     * setShowFeedbackDialog for an is-prefixed property.
     */
    var isShowFeedbackDialog: Boolean
        @JvmName("getIsShowFeedbackDialog")
        get() = getSharedPreferences(IS_SHOW_FEEDBACK_DIALOG, true)
        @JvmName("setIsShowFeedbackDialog")
        set(value) = setSharedPreferences(IS_SHOW_FEEDBACK_DIALOG, value)

}
