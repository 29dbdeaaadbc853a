/*
 * Inflates the reference section layout and exposes its submit button and reminder text. It reuses
 * the ids of TestableRedoSection's button and text, with a different layout.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_talk.R

import viewbinding.bindView

class TestableReferenceSection : RelativeLayout {
  val submitButton: TextView by bindView(R.id.homework_redo_button)
  val remindText: TextView by bindView(R.id.redo_text)

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    LayoutInflater.from(context).inflate(R.layout.section_reference_testable, this)
  }
}
