/*
 * Shows a modal summary after homework is finished: the homework name, the graded score, the
 * number of wrong questions and, for subscribed users, how many of them went into the
 * wrong-question bag together with a next button. The caller builds the dialog and calls bind,
 * which shows it and then fills the views. The dialog cannot be cancelled, so it closes only
 * through its two buttons, and only the next button runs closeAction.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.User
import viewbinding.bindView

class TestPaperFinishedDialog(context: Context) : AlertDialog(context) {
    val nameText by bindView<TextView>(R.id.testpaper_finished_name)
    val scoreText by bindView<TextView>(R.id.testpaper_finished_score)

    val wrongText by bindView<TextView>(R.id.testpaper_finished_wrong_num)
    val recordNumText by bindView<TextView>(R.id.testpaper_finished_record_num)
    val cancelButton by bindView<Button>(R.id.testpaper_finished_cancel_button)
    val nextButton by bindView<Button>(R.id.testpaper_finished_next_button)
    val gotoTextView by bindView<TextView>(R.id.goto_text)

    fun bind(
        homework3: Homework,
        testPaper3: Paper,
        answerSheet: HomeworkRecord,
        account: User,
        closeAction: () -> Unit
    ) {
        // bind calls show() before touching any view, because show() runs onCreate, which inflates
        // the layout the bindView properties read from.
        show()
        nameText.text = homework3.coursewareName

        val standard = testPaper3.standard
        // The grade comes from the sheet's accuracy under the paper's standard and is then
        // formatted; the whole score text is drawn at twice the normal size.
        val grade = ScoreFormatter.instance.gradeFor(answerSheet.accuracy, standard)
        val scoreValue = ScoreFormatter.instance.formatScore(standard, grade)
        scoreValue.setSpan(RelativeSizeSpan(2f), 0, scoreValue.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The result is the standard's label, a space, then the enlarged score.
        val scoreLine = SpannableStringBuilder(standard.label() + " ").append(scoreValue)
        scoreText.text = scoreLine

        val collectSet = answerSheet.collectedQuestionIds()
        // An id that is both collected and wrong counts once. For example, collected {1,2} and
        // wrong {2,3} give 3. The collected count shown below is therefore never larger than this
        // count.
        val wrongSet = collectSet.union(answerSheet.wrongQuestionIds())

        // The count is drawn in red at 1.5 times the normal size.
        val wrongCount = SpannableString("${wrongSet.size}").also {
            it.setSpan(ForegroundColorSpan(Color.RED), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.setSpan(RelativeSizeSpan(1.5f), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        wrongText.text = SpannableStringBuilder()
            .append("本次作业你已产生 ")
            .append(wrongCount)
            .append(" 道错题")

        // 如果订阅了，才显示
        if (account.subscribed(testPaper3.ticketCode)) {
            val collectedCount = SpannableString("${collectSet.size}").also {
                it.setSpan(ForegroundColorSpan(Color.RED), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                it.setSpan(RelativeSizeSpan(1.5f), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            recordNumText.text = SpannableStringBuilder()
                .append("其中 ")
                .append(collectedCount)
                .append(" 道错题进入错题袋")

            // Nothing here changes these two views, or recordNumText, for users without a
            // subscription, so they keep what the layout defines.
            gotoTextView.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
        }

        // Cancel only closes the dialog and does not run closeAction.
        cancelButton.setOnClickListener {
            dismiss()
        }
        nextButton.setOnClickListener {
            dismiss()
            closeAction()
        }

    }

    /**
     * The layout is set here so the bindView properties can find their views once show() has run
     * onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.testpaper_finished)
        // This blocks dismissal by the back key, so the two buttons are the only way out.
        setCancelable(false)
    }
}
