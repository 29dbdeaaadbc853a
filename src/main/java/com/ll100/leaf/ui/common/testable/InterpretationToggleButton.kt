/*
 * Collapsible panel: it inflates its layout, and setup then places the given rows inside an
 * ExpandableLayout and makes the title row toggle it. Each toggle also swaps the title text and
 * the arrow drawable to match the new state.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import viewbinding.bindView
import net.cachapa.expandablelayout.ExpandableLayout

class InterpretationToggleButton(context: Context) : LinearLayout(context) {
  /**
   * Inflation must run before any bindView property is read, since those properties look up
   * children of this inflated layout.
   */
  init {
    LayoutInflater.from(context).inflate(R.layout.view_interpretation_toggle_button, this)
  }

  val titleLayout: LinearLayout by bindView(R.id.question_suite_title_layout)
  val contentLayout: LinearLayout by bindView(R.id.question_suite_content_layout)
  val expandableLayout: ExpandableLayout by bindView(R.id.expandable_layout)
  val arrowImage: ImageView by bindView(R.id.question_suite_arrow_image)
  val titleTextView: TextView by bindView(R.id.title)

  fun setup(views: List<LinearLayout>) {
    views.forEach {
      contentLayout.addView(it)
    }

    // The expanded state is read from the ExpandableLayout itself, so the label and arrow follow
    // it rather than a separate flag.
    titleLayout.setOnClickListener {
      if (expandableLayout.isExpanded()) {
        expandableLayout.collapse()
        titleTextView.text = "显示正确答案"
        arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down))
      } else {
        expandableLayout.expand()
        titleTextView.text = "关闭正确答案"
        arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up))
      }
    }
  }
}
