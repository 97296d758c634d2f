package com.renredex.ninecam.Utils

import java.io.File
import java.io.FilenameFilter

object Constants {
    /** The page the bug-report dialog opens. */
    const val URL_BUGS_REPORT = "https://example.com/9cam/bugs"

    /** Accepts the photos the app saves, IMG_<time>.jpg. */
    object FileListFilter : FilenameFilter {
        override fun accept(dir: File?, name: String): Boolean = name.startsWith("IMG_") && name.endsWith(".jpg")
    }
}
