// Stand-in for the WoWoViewPager library (not served here): blends its view's background from one
// colour to another through HSV while its page scrolls.
package com.nightonke.wowoviewpager

import android.view.View

class WoWoBackgroundColorAnimation(
        page: Int, startOffset: Float, endOffset: Float,
        private val fromColor: Int, private val toColor: Int,
        colorChangeType: Color.ColorChangeType, easeType: Eases.EaseType, useSameEaseTypeBack: Boolean
) : PageAnimation(page, startOffset, endOffset) {

    override fun apply(view: View, fraction: Float) {
        val from = FloatArray(3)
        val to = FloatArray(3)
        android.graphics.Color.colorToHSV(fromColor, from)
        android.graphics.Color.colorToHSV(toColor, to)
        val hsv = FloatArray(3) { from[it] + (to[it] - from[it]) * fraction }
        view.setBackgroundColor(android.graphics.Color.HSVToColor(hsv))
    }
}
