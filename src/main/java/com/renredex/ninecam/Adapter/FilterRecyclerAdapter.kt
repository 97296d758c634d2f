/*
 * Supplies ten filter previews to a RecyclerView. Each holder first shows a stock drawable and
 * icon for its position. Except on the selected row, it then replaces the drawable with the
 * original bitmap, run through the GPUImage filter for that position when the position is above 0.
 * currPosition marks the selected row. Item and thumbnail sizes are forced in dp on every bind,
 * whatever the inflated layout says.
 */
package com.renredex.ninecam.Adapter

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import butterknife.BindView
import butterknife.ButterKnife

import com.renredex.ninecam.Application
import com.renredex.ninecam.R
import com.renredex.ninecam.Utils.GPUImageFilterTools
import com.renredex.ninecam.Utils.GPUImageFilterTools.Companion.FilterAdjuster
import com.renredex.ninecam.Utils.UIUtils
import com.makeramen.roundedimageview.RoundedImageView

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class FilterRecyclerAdapter(private val app: Application, private val originImage: Bitmap, pos: Int
                            ) : RecyclerView.Adapter<FilterRecyclerAdapter.FilterHolder>() {

    /**
     * Index of the selected filter, whose row keeps its stock drawable instead of a rendered
     * preview. It is read only during binding, so after changing it the old and new rows must be
     * rebound for the display to follow.
     */
    var currPosition = pos

    override fun getItemCount(): Int {
        // Fixed at ten to match positions 0 to 9, which setFilterImage handles.
        return 10
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FilterHolder {
        // parent is asserted non-null because the holder inflates its layout against it.
        return FilterHolder(parent!!)
    }

    override fun onBindViewHolder(holder: FilterHolder?, position: Int) {
        // The selected row is bound with a null bitmap, so bindImage stops after setting the stock
        // drawable and icon.
        if (currPosition == position) {
            holder!!.bindImage(null, position)
        } else
            holder!!.bindImage(originImage, position)

        // Each item is made 117dp tall and 60dp wide, both passed through UIUtils.dip2px, on every
        // bind.
        val lp = holder.itemView.layoutParams
        lp.height = UIUtils.dip2px(117)

        lp.width = UIUtils.dip2px(60)

        // The thumbnail is made square at the item width. A corner radius of half its side turns
        // the rounded view into a circle: a side of 120px gives a radius of 60px.
        val rivlp = holder.filterImage.layoutParams
        rivlp.width = UIUtils.dip2px(60)
        rivlp.height = rivlp.width
        holder.filterImage.cornerRadius = rivlp.width.toFloat() / 2

        // Top padding is 12/60 of the thumbnail side. Multiplying before dividing keeps integer
        // math from truncating the fraction to 0: a 180px side gives 180*12/60 = 36px.
        holder.filterIcon.setPadding(0, rivlp.width * 12/60, 0, 0)
    }

    /**
     * An inner class, so bindImage can read the adapter's currPosition and app. Each holder builds
     * one GPUImage from the parent's context and reuses it across binds.
     */
    inner class FilterHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.filter_item_col, parent, false)) {

        @BindView(R.id.iv_filter)
        lateinit var filterImage: RoundedImageView

        @BindView(R.id.iv_filterIcon)
        lateinit var filterIcon: ImageView

        private var gpuImage: GPUImage
        private lateinit var filter: GPUImageFilter
        private lateinit var filterAdjuster: FilterAdjuster
        private var ctx: Context

        init {
            ButterKnife.bind(this, itemView)
            ctx = parent.context
            gpuImage = GPUImage(ctx)
        }

        /**
         * Sets the stock drawable first, so a recycled holder drops the previous row's preview. It
         * returns there for a null image or the selected row. Position 0 shows the bitmap
         * unfiltered, while higher positions get the filter GPUImageFilterTools builds for that
         * index, with its adjuster set to 100.
         */
        fun bindImage(image: Bitmap?, position: Int) {
            setFilterImage(position)

            if (image == null || position == currPosition)
                return

            var img: Bitmap = image
            if (position > 0) {
                gpuImage.setImage(img)
                filter = GPUImageFilterTools.createFilterForType(app, position)
                filterAdjuster = FilterAdjuster(filter)
                filterAdjuster.adjust(100)
                gpuImage.setFilter(filter)
                // bitmapWithFilterApplied renders synchronously, so this bind waits until the
                // filtered bitmap is ready.
                img = gpuImage.bitmapWithFilterApplied
            }
            filterImage.setImageBitmap(img)
            filterImage.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        /**
         * Picks the drawable and icon pair by position. A position outside 0 to 9 leaves both
         * views as they were.
         */
        private fun setFilterImage(position: Int)  {
            when (position) {
                0 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_0)
                    filterIcon.setImageResource(R.drawable.icon_filter_c0)
                }
                1 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_1)
                    filterIcon.setImageResource(R.drawable.icon_filter_c1)
                }
                2 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_2)
                    filterIcon.setImageResource(R.drawable.icon_filter_c2)
                }
                3 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_3)
                    filterIcon.setImageResource(R.drawable.icon_filter_c3)
                }
                4 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_4)
                    filterIcon.setImageResource(R.drawable.icon_filter_c4)
                }
                5 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_5)
                    filterIcon.setImageResource(R.drawable.icon_filter_c5)
                }
                6 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_6)
                    filterIcon.setImageResource(R.drawable.icon_filter_c6)
                }
                7 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_7)
                    filterIcon.setImageResource(R.drawable.icon_filter_c7)
                }
                8 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_8)
                    filterIcon.setImageResource(R.drawable.icon_filter_c8)
                }
                9 -> {
                    filterImage.setImageResource(R.drawable.btn_filter_9)
                    filterIcon.setImageResource(R.drawable.icon_filter_c9)
                }
            }
        }
    }

    private companion object {

        val TAG = FilterRecyclerAdapter::class.java.name
    }
}
