package com.renredex.ninecam.Utils

import com.renredex.ninecam.Application

import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter

class GPUImageFilterTools {
    companion object {
        /**
         * Filters 1..9 are lookup filters on the LUTs of the current filter set (slots 0..8);
         * anything else is the plain filter.
         */
        fun createFilterForType(app: Application, type: Int): GPUImageFilter {
            if (type < 1 || type > 9) return GPUImageFilter()
            val filter = GPUImageLookupFilter()
            filter.setBitmap(app.getLutFilter(type - 1))
            return filter
        }

        /** Sets a lookup filter's intensity from a percentage; other filters have none. */
        class FilterAdjuster(private val filter: GPUImageFilter?) {
            fun adjust(percent: Int) {
                if (filter is GPUImageLookupFilter) filter.setIntensity(percent / 100f)
            }
        }
    }
}
