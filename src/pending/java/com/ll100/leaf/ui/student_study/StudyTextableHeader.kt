/*
 * A compact audio control header for a listening text that inflates an audio control panel and
 * shows the title and schoolbook details. It drives a circular progress bar and a control button
 * icon. Callers switch the icon between start, pause and resume and pass progress as a position
 * and a total. resetControl returns to the start icon with zero progress, and init calls it so
 * every new header begins in that state.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.Schoolbook
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import f.a

class StudyTextableHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
  val controlButton: ImageButton by a(R.id.study_textable_control)
  val titleTextView: TextView by a(R.id.study_textable_title)
  val textbookTextView: TextView by a(R.id.study_textable_textbook)
  val progressBar: CircularProgressBar by a(R.id.study_textable_progress)
  val seriesTextView: TextView by a(R.id.study_textable_series)
  val schoolbookTextView: TextView by a(R.id.study_textable_schoolbook)
  val controlLayout: FrameLayout by a(R.id.study_textable_control_layout)


  init {
    LayoutInflater.from(context).inflate(R.layout.courseware_audio_control_panel, this)
    // Runs after inflation, since it uses views from that layout.
    resetControl()
  }

  fun bindTitle(listenText: ListenText) {
    titleTextView.text = listenText.name
  }

  fun showResumeIcon() {
    this.controlButton.setImageResource(R.drawable.audio_resume_simple)
  }

  fun showPauseIcon() {
    this.controlButton.setImageResource(R.drawable.audio_pause_simple)
  }

  fun resetControl() {
    progressBar.setProgress(0f)
    controlButton.setImageResource(R.drawable.audio_start_simple)
  }

  fun updateProgress(progress: Double?, total: Double?) {
    // Converts to a whole percent by truncating: 30.0 of 120.0 gives 25.0, and 29.9 of 100.0 gives
    // 29.0.
    progressBar.setProgress((progress!!/total!!*100).toInt().toFloat())
  }

  fun bindSchoolbook(schoolbook: Schoolbook) {
    textbookTextView.text = schoolbook.volumeName
    seriesTextView.text = schoolbook.series
  }
}
