/*
 * Shows a full-width dialog that describes one courseware and its schoolbook. onCreate() inflates
 * the layout, wires the dismiss button and fills the views through bindDetails(). show() widens
 * the window once it is shown. The question count and total score appear only for test papers.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.ll100.bang_talk.R

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Paper as TestPaper

import viewbinding.bindView

class TestableDetailDialog(context: Context, private val courseware: Courseware2, private val schoolbook: Schoolbook) : AppCompatDialog(context) {
  val volumeNameTextView: TextView by bindView(R.id.homework_detail_series_volume_name)
  val textbookSeriesTextView: TextView by bindView(R.id.homework_detail_textbook_series)
  val questionCountTextView: TextView by bindView(R.id.homework_detail_question_count)
  val totalScoreTextView: TextView by bindView(R.id.homework_detail_total_score)
  val dismissButton: Button by bindView(R.id.homework_detail_dismiss)
  val questionCountLayout: LinearLayout by bindView(R.id.homework_detail_question_count_layout)
  val totalScoreLayout: LinearLayout by bindView(R.id.homework_detail_total_score_layout)
  val courseTitleLayout: LinearLayout by bindView(R.id.homework_detail_courseware_layout)
  val coursewareTitle: TextView by bindView(R.id.homework_detail_courseware_title)
  val coursewareCodeTextView: TextView by bindView(R.id.homework_detail_courseware_code)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_testable_detail)
    dismissButton.setOnClickListener { dismiss() }
    bindDetails()
  }

  fun bindDetails() {
    // Both rows are hidden first and reopened only for papers, so every call starts from the same
    // state.
    questionCountLayout.visibility = View.GONE
    totalScoreLayout.visibility = View.GONE
    courseTitleLayout.visibility = View.VISIBLE
    coursewareTitle.text = courseware.name
    volumeNameTextView.text = schoolbook.fullname
    textbookSeriesTextView.text = courseware.textbookName
    coursewareCodeTextView.text = courseware.code
    if (courseware.isTestPaper()) {
      // The cast holds only if isTestPaper() returns true just for Paper instances; otherwise it
      // throws ClassCastException.
      val paper = courseware as TestPaper
      questionCountLayout.visibility = View.VISIBLE
      totalScoreLayout.visibility = View.VISIBLE
      totalScoreTextView.text = paper.totalScore;
      questionCountTextView.text = paper.questionsCount.toString();
    } else {
      // The rows are already gone, and this also hides their value views.
      totalScoreTextView.visibility = View.GONE
      questionCountTextView.visibility = View.GONE
    }
  }

  override fun show() {
    super.show()
    // This is set after super.show(), once the window holds the dialog's attributes. The width
    // matches the parent and the height wraps the content.
    val params = window!!.attributes
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window!!.attributes = params
  }
}
