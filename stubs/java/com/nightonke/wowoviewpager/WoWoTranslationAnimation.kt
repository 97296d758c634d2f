// Stand-in for the WoWoViewPager library (not served here): moves its view from one translation
// to another while its page scrolls (linear ease).
package com.nightonke.wowoviewpager

import android.view.View

class WoWoTranslationAnimation(
        page: Int, startOffset: Float, endOffset: Float,
        private val fromX: Float, private val fromY: Float,
        private val toX: Float, private val toY: Float,
        easeType: Eases.EaseType, useSameEaseTypeBack: Boolean
) : PageAnimation(page, startOffset, endOffset) {

    override fun apply(view: View, fraction: Float) {
        view.translationX = fromX + (toX - fromX) * fraction
        view.translationY = fromY + (toY - fromY) * fraction
    }
}
