/*
 * Inflates the redo section layout into itself and exposes its text views and info row for the
 * host screen to fill. It has no behavior of its own.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_talk.R

import viewbinding.bindView

class TestableRedoSection : RelativeLayout {
  val redoInfoTextView: TextView by bindView(R.id.speakable_records_size_text)
  val redoSecondTextView: TextView by bindView(R.id.homework_redo_text)
  val redoButton: TextView by bindView(R.id.homework_redo_button)
  val redoInfoLayout: LinearLayout by bindView(R.id.info_layout)
  val redoTextView: TextView by bindView(R.id.redo_text)

  /**
   * Inflating with this as the parent attaches the layout's views as children of the section.
   */
  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    LayoutInflater.from(context).inflate(R.layout.section_testable_redo, this)
  }
}
