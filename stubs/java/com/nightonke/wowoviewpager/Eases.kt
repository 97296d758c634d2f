// Stand-in for the WoWoViewPager library (not served here).
package com.nightonke.wowoviewpager

class Eases {
    enum class EaseType { Linear }
}
