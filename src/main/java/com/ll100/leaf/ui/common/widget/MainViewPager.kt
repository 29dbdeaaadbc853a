/*
 * Keeps a ViewPager under code-driven navigation by routing both setCurrentItem overloads to the
 * non-animated call and declining every touch event.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

// Pages switch only from code, always without animation; swiping is disabled.
class MainViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * The smoothScroll argument is ignored, so a caller asking for animation still gets an instant
     * jump.
     */
    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(item, false)
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, false)
    }

    /**
     * Returning false here and in onTouchEvent leaves touches to the child pages instead of
     * starting a drag.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
