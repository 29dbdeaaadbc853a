// Stand-in for VectorCompatTextView (not served): the app uses it as a plain TextView; its
// compound drawables come from the layout as usual.
package com.xw.repo

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Ignores the library's own drawable and tint attributes.
 */
open class VectorCompatTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
  AppCompatTextView(context, attrs, defStyleAttr)
