/*
 * Fills a flow layout with one clickable, styled label per option and reports the tapped option's
 * value through onSelect. For each option, a fresh NodeWalker and SpannableRenderer turn its
 * formatted nodes into styled text, and that output becomes the label's text. setup can be called
 * again, because it clears the old labels before adding new ones. onSelect may be set before or
 * after setup, since the click handlers read it only when a label is tapped.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.FormattedText
import com.ll100.leaf.model.TextNode
import com.ll100.leaf.utils.DimensionUtils
import com.nex3z.flowlayout.FlowLayout
import viewbinding.bindView
import org.jetbrains.anko.dip

class OptionSelectView(val env: Context) : RelativeLayout(env) {

  val flowLayout: FlowLayout by bindView(R.id.flow_layout)
  var onSelect: ((value: String) -> Unit)? = null

  init {
    LayoutInflater.from(env).inflate(R.layout.question_option_select_view, this)
  }

  fun setup(options: List<FormattedText>) {
    // Clearing first means a repeated setup replaces the labels instead of adding duplicates.
    flowLayout.removeAllViews()

    val viewStyle = ViewStyle(17f, DimensionUtils.screenWidth(env), -1L, ContextCompat.getColor(env, R.color.white))
    for (option in options) {
      val label = HighlightTextView(env, viewStyle)

      val walker = NodeWalker()
      // The renderer gathers spans for this one label, so it is created again for every option.
      val renderer = SpannableRenderer(viewStyle, env, label, walker)

      // An option with no formatted content falls back to a single plain text node that holds its
      // raw value.
      if (option.formattedContent.isEmpty()) {
        (TextNode().apply { content = option.value }).accept(renderer)
      } else {
        option.formattedContent.forEach { it.accept(renderer) }
      }

      label.text = renderer.output
      label.setBackgroundResource(R.drawable.label_bg)
      label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
      label.setPadding(context.dip(12), context.dip(6), context.dip(12), context.dip(6))
      label.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))

      // The handler reads onSelect at tap time, so a null callback makes taps do nothing.
      label.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
          onSelect?.invoke(option.value)
        }
      })

      val layoutParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // These margins are raw pixels, while the padding above is scaled by dip.
      layoutParam.setMargins(10, 0, 10, 0)
      label.layoutParams = layoutParam

      flowLayout.addView(label)
    }
  }
}
