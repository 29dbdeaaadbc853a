/*
 * Shows a result dialog after a speaking homework is submitted. bindRecord opens the dialog first
 * so the layout from onCreate exists before the bound views are read. It then wires both buttons,
 * counts weak words across every entry and shows either a graded score or a plain done label.
 * showErrorCounts turns those counts into one coloured summary line.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.WordScore
import viewbinding.bindView

class SpeakableFinishedDialog(context: Context): AlertDialog(context) {
  val nameText by bindView<TextView>(R.id.speakable_finished_name)
  val scoreText by bindView<TextView>(R.id.speakable_finished_score)
  val resultText by bindView<TextView>(R.id.speakable_finished_result)
  val promptText by bindView<TextView>(R.id.speakable_finished_prompt)
  val nextButton by bindView<Button>(R.id.speakable_finished_next_button)
  val cancelButton by bindView<Button>(R.id.speakable_finished_cancel_button)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.speakable_finished)
    // Back presses and outside taps cannot close the dialog, so the buttons are the only way out.
    setCancelable(false)
  }

  /**
   * With counts 3 and 0 the line reads "共 3 个单词读音有误  " with the 3 in the wrong-answer colour; when
   * both counts are zero the line is hidden.
   */
  private fun showErrorCounts(errorCountTotal: Int, errorCountBet6070: Int) {
    val resultStringBuilder = SpannableStringBuilder("共 ")
    val resultStringSpan0 = SpannableString(errorCountTotal.toString())
    resultStringSpan0.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.question_stat_wrong)), 0, resultStringSpan0.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    val resultStringSpan1 = SpannableString(" 个单词读音有误  ")
    val resultStringSpan2 = SpannableString(errorCountBet6070.toString())
    resultStringSpan2.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.warning)), 0, resultStringSpan2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    val resultStringSpan3 = SpannableString(" 个单词读音需要纠音")

    if (errorCountTotal > 0) {
      resultStringBuilder.append(resultStringSpan0)
      resultStringBuilder.append(resultStringSpan1)
    }

    if (errorCountBet6070 > 0) {
      resultStringBuilder.append(resultStringSpan2)
      resultStringBuilder.append(resultStringSpan3)
    }

    if (errorCountTotal == 0 && errorCountBet6070 == 0) {
      resultText.visibility = View.GONE
    } else {
      resultText.text = resultStringBuilder
    }
  }

  fun bindRecord(speakableRecord: PaperRecording, courseware: Courseware2, nextEvent: (() -> Unit)?, entries: List<PronunciationRecord>, autoDimension: Boolean, coursewareStandard: ScoreType, function: () -> Unit) {
    // show() runs onCreate on first display, which sets the layout that the bound views below are
    // looked up in.
    show()
    nameText.text = courseware.name

    // Without a next action the next button and its prompt are hidden, leaving only cancel.
    if (nextEvent == null) {
      nextButton.visibility = View.GONE
      promptText.visibility = View.GONE
    } else {
      nextButton.setOnClickListener(ClickCallbackListener(nextEvent))
    }
    // Dismisses before running the caller's action, which may close the activity.
    cancelButton.setOnClickListener {
      dismiss()
      function()
    }

    val words = arrayListOf<WordScore>()

    // Entries whose details are null add no words to the counts.
    entries.forEach {
      if (it.details != null) {
        words.addAll(it.details!!)
      }
    }

    // Scores below 60 count as errors and scores strictly between 60 and 70 count as needing
    // correction; for scores 55, 60, 65 and 70 the counts are 1 and 1, with 60 and 70 in neither.
    val errorCountTotal = if (words.isEmpty()) 0 else words.count { it.score.toDouble() < 60 }
    val errorCountBet6070 = if (words.isEmpty()) 0 else words.count { 60 < it.score.toDouble() && it.score.toDouble() < 70 }

    showErrorCounts(errorCountTotal, errorCountBet6070)

    // When true, the score line shows the standard's label followed by the grade from the record's
    // accuracy; otherwise it reads "已完成".
    if (autoDimension) {
      val accuracy = speakableRecord.accuracy
      val grade = ScoreFormatter.gradeFor(accuracy, coursewareStandard)
      val spannableString = ScoreFormatter.formatScore(coursewareStandard, grade)
      // Doubles the text size of the whole grade so it stands out from the label.
      spannableString.setSpan(RelativeSizeSpan(2.0f), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

      scoreText.text = SpannableStringBuilder("${coursewareStandard.label()} ").also {builder ->
        builder.append(spannableString)
      }

    } else {
      scoreText.text = "已完成"
    }
  }
}
