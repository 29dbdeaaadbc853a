/*
 * Implements every OnChartGestureListener callback as an empty method. Because the class is open,
 * a subclass can override only the gestures it cares about and leave the rest as no-ops.
 */
package com.ll100.leaf.ui.common.testable

import android.view.MotionEvent
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener

open class ChartGestureAdapter : OnChartGestureListener {
    /**
     * Gesture start and end are separate callbacks, so a subclass can override one without the
     * other.
     */
    override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {

    }

    override fun onChartLongPressed(me: MotionEvent) {

    }

    override fun onChartDoubleTapped(me: MotionEvent) {

    }

    override fun onChartSingleTapped(me: MotionEvent) {

    }

    override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {

    }

    /**
     * A fling delivers both the down and up events plus their velocities; all of these are ignored
     * here.
     */
    override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {

    }

    override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {

    }

    override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {

    }

}
