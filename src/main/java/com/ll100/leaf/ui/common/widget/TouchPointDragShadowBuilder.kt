/*
 * A drag shadow sized by the default builder but anchored at the given touch point instead of the
 * view's centre.
 */
package com.ll100.leaf.ui.common.widget

import android.graphics.Point
import android.view.View

class TouchPointDragShadowBuilder(private var touchX: Int, private var touchY: Int, view: View) :
    View.DragShadowBuilder(view) {

    override fun onProvideShadowMetrics(shadowSize: Point?, touchPoint: Point?) {
        super.onProvideShadowMetrics(shadowSize, touchPoint)
        touchPoint?.set(touchX, touchY)
    }
}
