package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Swipe-to-refresh layout that passes horizontal drags on to its children. Once a move drifts
 * sideways past the system touch slop from the down point, it refuses to intercept.
 */
class CustomSwipeToRefresh(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context, attrs) {

  private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
  private var startX = 0f

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        startX = MotionEvent.obtain(event).x
      }
      MotionEvent.ACTION_MOVE -> {
        val xDiff = Math.abs(event.x - startX)
        // For example, with a slop of 16 px and a down at x=100, a move to x=120 gives a
        // difference of 20, which exceeds 16, so the child keeps the gesture.
        if (xDiff > touchSlop) {
          return false
        }
      }
    }
    return super.onInterceptTouchEvent(event)
  }
}
