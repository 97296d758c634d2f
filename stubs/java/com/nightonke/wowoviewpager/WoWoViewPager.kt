// Stand-in for the WoWoViewPager library (not served here): a ViewPager that plays the page
// animations added to it as its pages scroll.
package com.nightonke.wowoviewpager

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class WoWoViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private val animations = mutableListOf<ViewAnimation>()

    init {
        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                animations.forEach { it.play(position, positionOffset) }
            }
        })
    }

    fun addAnimation(animation: ViewAnimation) {
        animations.add(animation)
    }
}
