// Stand-in for the WoWoViewPager library (not served here): the screen size in pixels.
package com.nightonke.wowoviewpager

import android.content.Context

object WoWoUtil {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
