package com.renredex.ninecam.Utils

import android.content.Context
import android.support.v4.content.ContextCompat

object StorageUtils {

    class StorageInfo(val path: String)

    /**
     * The mounted storage volumes, the primary one first: each app files folder
     * (<volume>/Android/data/<package>/files) gives its volume's root.
     */
    fun getStorageData(context: Context): List<StorageInfo>? =
            ContextCompat.getExternalFilesDirs(context, null).filterNotNull().map {
                StorageInfo(it.path.substringBefore("/Android/data/"))
            }
}
