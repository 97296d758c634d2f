// Stand-in for the WoWoViewPager library (not served here): the page animations of one view.
package com.nightonke.wowoviewpager

import android.view.View

class ViewAnimation(private val view: View) {

    private val pageAnimations = mutableListOf<PageAnimation>()

    fun addPageAnimaition(animation: PageAnimation) {
        pageAnimations.add(animation)
    }

    /** Plays the animations of the page being scrolled at the given offset (0..1). */
    fun play(page: Int, offset: Float) {
        pageAnimations.filter { it.page == page }.forEach { it.play(view, offset) }
    }
}

/** Runs while page [page] scrolls from [startOffset] to [endOffset]. */
abstract class PageAnimation(val page: Int, private val startOffset: Float, private val endOffset: Float) {

    fun play(view: View, offset: Float) {
        val fraction = ((offset - startOffset) / (endOffset - startOffset)).coerceIn(0f, 1f)
        apply(view, fraction)
    }

    protected abstract fun apply(view: View, fraction: Float)
}
