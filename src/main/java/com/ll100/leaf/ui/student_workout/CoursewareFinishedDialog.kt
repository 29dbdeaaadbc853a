/*
 * Non-cancelable dialog that shows a finished courseware's name, with a button that closes it.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware as Homework
import viewbinding.bindView

class CoursewareFinishedDialog(context: Context) : AlertDialog(context) {

  val cancelButton: Button by bindView(R.id.courseware_finished_cancel_button)
  val nameText: TextView by bindView(R.id.courseware_finished_name)

  fun showHomework(homework3: Homework) {
    // The layout is set in onCreate, which the first show() runs, so the bound views can only be
    // touched after this call.
    show()
    nameText.setText(homework3.coursewareName)
    cancelButton.setOnClickListener { this.dismiss() }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.courseware_finished)
    // Back presses and outside taps do nothing; only the cancel button dismisses.
    setCancelable(false)
  }
}
