// Stand-in for the WoWoViewPager library (not served here): that many plain pages of one colour.
package com.nightonke.wowoviewpager

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Serves the set number of pages, each a fragment whose plain view is filled with the colour
 * resource current when that page is made.
 */
class WoWoViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private var fragmentsNumber = 0
    private var colorRes = android.R.color.transparent

    fun setFragmentsNumber(number: Int) {
        fragmentsNumber = number
        notifyDataSetChanged()
    }

    fun setColorRes(colorRes: Int) {
        this.colorRes = colorRes
    }

    override fun getCount(): Int = fragmentsNumber

    override fun getItem(position: Int): Fragment = PageFragment().apply {
        arguments = Bundle().apply { putInt(PageFragment.COLOR_RES, colorRes) }
    }

    class PageFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
                View(inflater.context).apply { setBackgroundResource(arguments!!.getInt(COLOR_RES)) }

        companion object {
            const val COLOR_RES = "colorRes"
        }
    }
}
