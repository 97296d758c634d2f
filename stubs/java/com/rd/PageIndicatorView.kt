// Stand-in for the PageIndicatorView library (not served here): a plain view; the app calls none
// of its members.
package com.rd

import android.content.Context
import android.util.AttributeSet
import android.view.View

class PageIndicatorView(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
