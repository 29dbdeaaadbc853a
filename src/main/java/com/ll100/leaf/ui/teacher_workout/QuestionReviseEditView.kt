/*
 * Renders one answer input as a row in the revise list and opens a dialog for editing its score.
 * bindAnswerInput fills the row and sets inputScore, which the edit dialog reads, so it must run
 * before the edit view is tapped. The question's scoreRule chooses both how the score is shown and
 * which dialog appears. ScoreKind.score shows points and uses ObjectiveReviseDialog; any other
 * rule shows right or wrong and uses ObjectiveScoreDialog. The dialog passes the edited input to
 * the submit callback.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.ScoreKind
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.PaperBundle as TestPaperInfo
import org.apache.commons.math3.fraction.BigFraction

class QuestionReviseEditView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
  val titleTextView: TextView by bindView(R.id.question_revise_subjective_title)
  val commentLayout: FrameLayout by bindView(R.id.question_revise_comment_layout)
  val scoreTextView: TextView by bindView(R.id.question_revise_score)
  val inputScoreTextView: TextView by bindView(R.id.question_revise_input_score)
  val commentTextView: TextView by bindView(R.id.question_revise_comment_TextView)
  val editTextView: TextView by bindView(R.id.question_revise_subjective_edit)
  /**
   * Set by bindAnswerInput; reading it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var inputScore: BigFraction

  init {
    val layoutInflater = LayoutInflater.from(context)
    // Inflating into this view is what lets the bindView properties find their children.
    layoutInflater.inflate(R.layout.question_revise_subjective_view, this)
  }

  /**
   * Returns a builder rather than a dialog so showScoreDialog can add the title and cancel button;
   * note that the two bind calls take their arguments in different orders.
   */
  private fun createScoreDialog(question: Question, answerInput: AnswerInput, onClickListener: (AnswerInput) -> Unit): AlertDialog.Builder {
    return if (question.scoreRule == ScoreKind.score) {
      val view = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_subjective, null)
      val dialog = ObjectiveReviseDialog(context, view)
      dialog.bind(answerInput, onClickListener, inputScore)
      dialog.setView(view)
      dialog
    } else {
      val view = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_objective, null)
      val dialog = ObjectiveScoreDialog(context, view)
      dialog.bind(answerInput, inputScore, onClickListener)
      dialog.setView(view)
      dialog
    }
  }

  private fun showScoreDialog(question: Question, answerInput: AnswerInput, onClickListener: (AnswerInput) -> Unit) {
    val dialog = createScoreDialog(question, answerInput, onClickListener)
    dialog.setTitle("修改成绩")
    dialog.setNegativeButton("取消") { di, _ -> di.dismiss() }
    val alert = dialog.create()
    alert.show()
  }

  fun bindAnswerInput(index: Int, questionEntry: TestPaperEntry, answerInput: AnswerInput, testPaperInfo: TestPaperInfo, submitAction: (AnswerInput) -> Unit) {
    val questionRepo = testPaperInfo.buildQuestionRepo()
    val question = questionRepo.idIndex.getLast(questionEntry.questionId!!)!!
    // index is zero-based, so the first row reads 答案 1.
    titleTextView.text = "答案 ${index + 1} 得分"
    commentLayout.visibility = View.VISIBLE

    // This input's point value, derived from the entry's total questionScore, which is asserted
    // non-null.
    inputScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
    inputScoreTextView.text = "分值：${DateFormatUtils.instance.formatScore(inputScore)}"
    // A null comment leaves the text view as it was.
    answerInput.comment?.let { commentTextView.text = it }

    if (question.scoreRule == ScoreKind.score) {
      // An ungraded input, with a null score, shows 未批改 instead of points.
      val scoreText = answerInput.score?.let {s -> "${DateFormatUtils.instance.formatScore(s)}分" } ?: "未批改"
      scoreTextView.text = scoreText
    } else {
      // Under other rules, a null score counts as zero: any nonzero score, such as 1/2, shows 正确
      // in green, and zero shows 错误 in red.
      val score = answerInput.score ?: BigFraction.ZERO
      if (score != BigFraction.ZERO) {
        scoreTextView.text = "正确"
        scoreTextView.setTextColor(Color.parseColor("#3c763d"))
      } else {
        scoreTextView.text = "错误"
        scoreTextView.setTextColor(Color.parseColor("#eb494c"))
      }
    }

    // Setting the listener on each bind replaces the previous one, so taps always use the latest
    // input and callback.
    editTextView.setOnClickListener { showScoreDialog(question, answerInput, submitAction) }
  }

}
