/*
 * A ViewPager whose swiping can be switched off at runtime through pagingEnabled; when it is
 * false, the pager ignores touches and pages change only from code.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class ScrollControlViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Read on every touch event, so a change takes effect from the next event.
     */
    var pagingEnabled = true

    init {
        pagingEnabled = true
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled) super.onInterceptTouchEvent(event) else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled) super.onTouchEvent(event) else false
    }
}
