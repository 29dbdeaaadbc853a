/*
 * A BitmapDrawable that forwards drawing to a drawable that can be swapped; with no delegate set,
 * draw does nothing.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class DelegatingDrawable: BitmapDrawable() {
    private var delegate: Drawable? = null

    fun setDelegate(drawable: Drawable?) {
        this.delegate = drawable
    }

    override fun draw(canvas: Canvas) {
        delegate?.draw(canvas)
    }
}
