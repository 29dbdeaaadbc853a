/*
 * A custom LinearLayout that inflates an audio control panel showing a text's title, schoolbook
 * series and volume, a type label, a circular progress ring and a start/pause/resume button. Each
 * view property looks its child up by id on every read, so none works until the constructor's
 * inflate has run. Callers bind data, then drive the button image and progress as playback
 * changes, and resetPlayer returns both to the start state.
 */
package com.ll100.leaf.ui.teacher_study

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

class StudyTextableHeader : LinearLayout {

  val controlButton: ImageButton
    get() = findViewById(R.id.study_textable_control)

  val titleTextView: TextView
    get() = findViewById(R.id.study_textable_title)

  val progressBar: CircularProgressBar
    get() = findViewById(R.id.study_textable_progress)

  val seriesTextView: TextView
    get() = findViewById(R.id.study_textable_series)

  val volumeTextView: TextView
    get() = findViewById(R.id.study_schoolbook_volume)

  val typeTextView: TextView
    get() = findViewById(R.id.study_textable_type)

  val controlLayout: FrameLayout
    get() = findViewById(R.id.study_textable_control_layout)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    // Inflation has to come before resetPlayer, which reads progressBar and controlButton through
    // findViewById.
    LayoutInflater.from(context).inflate(R.layout.teacher_courseware_audio_control_panel, this)
    resetPlayer()
  }

  fun bindListenText(listenText: ListenText) {
    titleTextView.text = listenText.name
  }

  fun showResumeButton() {
    controlButton.setImageResource(R.drawable.audio_resume_simple)
  }

  fun showPauseButton() {
    controlButton.setImageResource(R.drawable.audio_pause_simple)
  }

  fun resetPlayer() {
    progressBar.progress = 0f
    controlButton.setImageResource(R.drawable.audio_start_simple)
  }

  fun updateProgress(currentPosition: Double?, totalPosition: Double?) {
    // Progress is a whole percentage: current 30 of total 120 gives 0.25 × 100 = 25, and 2.9
    // truncates to 2 through toInt. Both arguments are asserted non-null, so passing null throws.
    progressBar.progress = ((currentPosition!! / totalPosition!!) * 100).toInt().toFloat()
  }

  fun bindSchoolbook(schoolbook: Schoolbook) {
    volumeTextView.text = schoolbook.volumeName
    seriesTextView.text = schoolbook.series
  }

  fun setType(type: String) {
    typeTextView.text = type
  }

}
