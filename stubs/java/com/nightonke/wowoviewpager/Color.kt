// Stand-in for the WoWoViewPager library (not served here).
package com.nightonke.wowoviewpager

class Color {
    enum class ColorChangeType { HSV }
}
