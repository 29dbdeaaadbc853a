/*
 * A footer row for a question that shows either the correct answer or a score line, coloring
 * itself and two caller-supplied views by how the answers turned out. Layout inflation happens in
 * init, before any method touches the three text views. showCorrectAnswer and showScore each set
 * the title and message together. showScore also sets the end label from the revision state.
 * showMessage only replaces the message text, so the title, colors and typeface from an earlier
 * call stay as they were.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.RevisionStatus
import com.ll100.leaf.utils.TypefaceLoader
import viewbinding.bindView

class QuestionFooterView(context: Context) : LinearLayout(context) {

  init {
    LayoutInflater.from(context).inflate(R.layout.question_footer_label_view, this)
  }

  val titleTextView: TextView by bindView(R.id.question_footer_title)
  val messageTextView: TextView by bindView(R.id.question_footer_message)
  val endTextView: TextView by bindView(R.id.question_footer_revise)

  fun showCorrectAnswer(message: String) {
    titleTextView.text = "正确答案"
    messageTextView.text = message
    messageTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))

    // The custom typeface is applied only on API 21 and above; older devices keep the layout's
    // default font.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      messageTextView.typeface = TypefaceLoader.instance.loadTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
    }
  }

  fun showMessage(text: String) {
    messageTextView.text = text
  }

  /**
   * Besides its own text views, this recolors the caller-owned container and leftDivider, so their
   * backgrounds change on every call.
   */
  fun showScore(text: String, answerInputs: List<AnswerInput>, revision: QuestionState?, container: LinearLayout,
      leftDivider: View) {
    val builder = SpannableStringBuilder()
    val scoreText = SpannableString(text)
    builder.append(scoreText)
    // A null revision hides the end label with GONE, so it takes no space in the row.
    if (revision != null) {
      endTextView.visibility = View.VISIBLE
      if (revision.state == RevisionStatus.pending) {
        container.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_pending_light))
        leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_pending))
        endTextView.setText("未订正")
      } else {
        endTextView.setText("已订正")
      }
    } else {
      endTextView.visibility = View.GONE
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      messageTextView.setTypeface(
          TypefaceLoader.instance.loadTypeface("fonts/Noto-Sans-SC-Regular.otf", context))
    }

    // An empty answerInputs list makes all() true, so it takes the correct branch; any() on it is
    // false.
    val allCorrect = answerInputs.all({ it.state == AnswerState.correct })
    val anyWrong = answerInputs.any({ it.state == AnswerState.wrong })

    // For example, states [correct, wrong] give allCorrect false and anyWrong true, so the wrong
    // branch applies. If no input is wrong but not all are correct, neither suffix is appended and
    // the pending colors are used.
    if (allCorrect) {
      // The leading spaces separate the suffix from the score text. The span covers only this
      // suffix, so the score keeps the default text color.
      val ratio = SpannableString("   回答正确")
      ratio.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.question_stat_correct)), 0,
          ratio.length, 0)
      builder.append(ratio)
      container.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_correct_light))
      leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_correct))
    } else if (anyWrong) {
      val ratio = SpannableString("   回答错误")
      ratio.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.question_stat_wrong)), 0,
          ratio.length, 0)
      builder.append(ratio)
      container.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_wrong_light))
      leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_wrong))
    } else {
      container.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_pending_light))
      leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_pending))
    }

    titleTextView.text = "得分"
    // The builder is assigned as a CharSequence, so the colored span on the suffix is kept in the
    // message.
    messageTextView.text = builder
  }
}
