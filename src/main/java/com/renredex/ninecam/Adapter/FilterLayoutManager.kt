package com.renredex.ninecam.Adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * Sizes each item along the scroll axis so that itemsPerPage items fill the list's visible length.
 */
class FilterLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean,
                          itemsPerPage: Int)
    : LinearLayoutManager(context, orientation, reverseLayout) {

    var itemsPerPage: Int = itemsPerPage

    override fun checkLayoutParams(lp: RecyclerView.LayoutParams?): Boolean {
        // Params count as valid only when their size along the scroll axis already equals the
        // computed item size; otherwise RecyclerView asks for new ones.
        return super.checkLayoutParams(lp) && (if (orientation == LinearLayoutManager.HORIZONTAL) lp!!.width else lp!!.height) == itemSize
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        val lp = super.generateDefaultLayoutParams()
        return setProperItemSize(lp)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): RecyclerView.LayoutParams {
        val replacedlp = super.generateLayoutParams(lp)
        return setProperItemSize(replacedlp)
    }

    private fun setProperItemSize(lp: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        val itemSize = this.itemSize
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            lp.width = itemSize
        } else {
            lp.height = itemSize
        }
        return lp
    }

    // Size of one item along the scroll axis so that itemsPerPage items fill the view
    private val itemSize: Int
        get() {
            val rvSize = if (orientation == LinearLayoutManager.HORIZONTAL) width else height
            // Example: a 1080 px wide horizontal list with 4 per page gives 270; 1000 px with 3
            // gives round(333.3) = 333.
            return Math.round(rvSize.toFloat() / itemsPerPage)
        }
}
