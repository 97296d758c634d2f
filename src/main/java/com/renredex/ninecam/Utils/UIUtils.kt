package com.renredex.ninecam.Utils

import com.renredex.ninecam.Application

object UIUtils {
    /** Runs on the main thread after the delay. */
    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        Application.mainThreadHandler!!.postDelayed(runnable, delayMillis)
    }

    fun dip2px(dp: Int): Int = Math.round(dp * Application.application!!.resources.displayMetrics.density)
}
