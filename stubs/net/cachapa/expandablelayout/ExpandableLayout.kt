// Stand-in for ExpandableLayout (not served): a FrameLayout that shows its content at full height
// when expanded and at no height when collapsed, animating between the two. The layout's
// app:el_expanded and app:el_duration are read when given.
package net.cachapa.expandablelayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class ExpandableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
  private var duration = DEFAULT_DURATION
  private var expansion = 0f
  private var expanded = false
  private var animator: ValueAnimator? = null

  init {
    if (attrs != null) {
      for (i in 0 until attrs.attributeCount) {
        // Only these two attributes are read, matched by name alone; el_parallax and
        // android:orientation, which the library also reads, are ignored, so collapsing is always
        // vertical.
        when (attrs.getAttributeName(i)) {
          "el_duration" -> duration = attrs.getAttributeIntValue(i, DEFAULT_DURATION)
          "el_expanded" -> expansion = if (attrs.getAttributeBooleanValue(i, false)) 1f else 0f
        }
      }
    }
    expanded = expansion == 1f
    if (!expanded) visibility = GONE
  }

  fun isExpanded(): Boolean = expanded

  fun expand() = setExpanded(true)

  fun collapse() = setExpanded(false)

  fun toggle() = setExpanded(!expanded)

  private fun setExpanded(expand: Boolean) {
    if (expand == expanded) return
    expanded = expand
    animator?.cancel()
    visibility = VISIBLE
    animator = ValueAnimator.ofFloat(expansion, if (expand) 1f else 0f).apply {
      duration = this@ExpandableLayout.duration.toLong()
      addUpdateListener {
        expansion = it.animatedValue as Float
        visibility = if (expansion == 0f) GONE else VISIBLE
        requestLayout()
      }
      start()
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    // Expansion is not saved across configuration changes here, unlike the library, which keeps it
    // in its saved state.
    setMeasuredDimension(measuredWidth, Math.round(measuredHeight * expansion))
  }

  companion object {
    private const val DEFAULT_DURATION = 300
  }
}
