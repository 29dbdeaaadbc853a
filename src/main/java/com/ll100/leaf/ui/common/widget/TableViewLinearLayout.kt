/*
 * A vertical LinearLayout drawn like a table: the tableview_divider drawable appears before the
 * first child, between children and after the last.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import com.ll100.bang_talk.R

class TableViewLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        orientation = VERTICAL
        dividerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.tableview_divider, context.theme)
        showDividers = SHOW_DIVIDER_BEGINNING or SHOW_DIVIDER_MIDDLE or SHOW_DIVIDER_END
    }
}
