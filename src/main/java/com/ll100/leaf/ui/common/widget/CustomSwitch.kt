/*
 * Extends SwitchCompat to draw an extra text label after the normal drawing. It reads
 * SwitchCompat's private layouts, text paint and thumb drawable by reflection. onDraw uses the off
 * layout when the pending checked state is true and the on layout otherwise, recolors the paint,
 * and moves the canvas based on the thumb bounds. Any reflection or cast failure is caught and
 * printed, which leaves only the standard drawing.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.SwitchCompat
import android.text.Layout
import android.text.TextPaint
import android.util.AttributeSet
import com.ll100.bang_talk.R
import java.lang.reflect.Field

class CustomSwitch : SwitchCompat {
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    // Redraws the on/off label next to the thumb using SwitchCompat's private state via reflection
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        try {
            // The saved count is restored after drawing so that the translation does not affect
            // later drawing on this canvas.
            val save = canvas.save()
            // javaClass.superclass is SwitchCompat only while the runtime class is CustomSwitch
            // itself; lookups on any other class fail and fall into the catch.
            val getTargetCheckedState = javaClass.superclass.getDeclaredMethod("getTargetCheckedState", *arrayOfNulls<Class<*>>(0))
            getTargetCheckedState.isAccessible = true
            var layout = getSuperclassField("mOnLayout").get(this) as Layout
            val offLayout = getSuperclassField("mOffLayout").get(this) as Layout
            val textPaint = getSuperclassField("mTextPaint").get(this) as TextPaint
            val thumbDrawable = getSuperclassField("mThumbDrawable").get(this) as Drawable
            val hasTarget = getTargetCheckedState.invoke(this) as Boolean
            var thumbWidth: Int
            if (hasTarget) {
                layout = offLayout
            }
            val currentDrawableState = this.drawableState
            textPaint.color = ContextCompat.getColor(context, R.color.vip_gray)
            textPaint.drawableState = currentDrawableState
            val bounds = thumbDrawable.bounds

            if (hasTarget) {
                // Example: thumb bounds left 10 and right 50 with a label width of 20 give 60/3−20
                // = 0 here, so the x shift is 0; the other branch gives 60*3−20 = 160, a shift of
                // 80.
                thumbWidth = (bounds.left + bounds.right) / 3 - layout.width
            } else {
                thumbWidth = (bounds.left + bounds.right) * 3 - layout.width
            }
            // The vertical shift centers the label in the thumb height; a 40px thumb and a 20px
            // label give a shift of 10.
            canvas.translate((thumbWidth / 2).toFloat(), ((bounds.bottom - bounds.top - layout.height) / 2).toFloat())
            layout.draw(canvas)
            canvas.restoreToCount(save)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Throws NoSuchFieldException when the name is absent, and onDraw's catch absorbs it.
     */
    @Throws(NoSuchFieldException::class)
    private fun getSuperclassField(fieldName: String): Field {
        val field = javaClass.superclass.getDeclaredField(fieldName)
        field.isAccessible = true
        return field
    }
}
