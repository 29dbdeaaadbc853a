/*
 * Fills a study header for one test paper by inflating a fixed layout into itself. It then binds
 * spent time, finish time and a graded score from either a SubmissionResult or a PaperResult, or
 * shows placeholder text when there is no record or the work is unfinished. Each bind call
 * rewrites the text views and sets the result block's visibility, so the last call made decides
 * what is shown.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.PaperResult
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SubmissionResult
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.TimerView
import io.reactivex.disposables.Disposable

class StudyTestableHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), TimerView {
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.study_speakable_header, this)
    }

    /**
     * Each getter below runs findViewById on every access instead of caching the view, and the !!
     * throws if the inflated layout lacks that id.
     */
    val detailTextView: TextView
        get() = findViewById<TextView>(R.id.homework_test_paper_header_show_detail)!!

    val resultLinearLayout: LinearLayout
        get() = findViewById<LinearLayout>(R.id.homework_test_paper_result_layout)!!

    val resultValueTextView: TextView
        get() = findViewById<TextView>(R.id.homework_test_paper_result_value)!!

    val resultTagTextView: TextView
        get() = findViewById<TextView>(R.id.homework_test_paper_result_tag)!!

    val estimateTimeTextView: TextView
        get() = findViewById<TextView>(R.id.homework_test_paper_header_deadline_at)!!

    val finishedAtTextView: TextView
        get() = findViewById<TextView>(R.id.homework_test_paper_header_finished_time)!!

    val spentTimeTextView: TextView
        get() = findViewById<TextView>(R.id.homework_test_paper_header_spent_time)!!

    fun bindAnswerSheetHead(answerSheetHead: SubmissionResult, coursewareStandard: ScoreType) {
        // A null spentTime shows 未记录 instead of a formatted duration, so the !! on the next line
        // runs only when the value is present.
        val spentTimeText =
            if (answerSheetHead.spentTime == null) "未记录" else DateFormatUtils.formatMinutesSeconds(
                answerSheetHead.spentTime!!
            )
        spentTimeTextView.text = "所用时间: $spentTimeText"
        // submittedAt is force-unwrapped, so binding a result whose submission time is null throws
        // here; callers must pass only submitted results.
        finishedAtTextView.text =
            "完成时间: ${
                DateFormatUtils.formatDate(answerSheetHead.submittedAt!!, DateFormatUtils.chineseDatePattern)
            }"
        // gradeFor turns the accuracy into a pair under the given score type, and formatScore
        // renders that pair, so the tag and the value below both come from the same ScoreType.
        val grade: Pair<String, String?> =
            ScoreFormatter.gradeFor(answerSheetHead.accuracy, coursewareStandard)
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = ScoreFormatter.formatScore(coursewareStandard, grade)
        resultLinearLayout.visibility = View.VISIBLE
    }

    fun bindCourseware(courseware: Courseware) {
        estimateTimeTextView.text = "预估时间: ${DateFormatUtils.formatMinutesSeconds(courseware.estimateTime.toLong())}"
    }

    fun showUnrecordedTimes() {
        spentTimeTextView.text = "所用时间: 未记录"
        finishedAtTextView.text = "完成时间: 未记录"
    }

    fun showUnfinishedTimes() {
        spentTimeTextView.text = "所用时间: 尚未完成"
        finishedAtTextView.text = "完成时间: 尚未完成"
        // Unlike showUnrecordedTimes, this also hides the score block.
        resultLinearLayout.visibility = View.GONE
    }

    fun bindSpeakableRecordHead(speakableRecordHead: PaperResult, coursewareStandard: ScoreType) {
        val spentTimeText = if (speakableRecordHead.spentTime == null) "未记录" else {
            DateFormatUtils.formatMinutesSeconds(speakableRecordHead.spentTime!!)
        }
        spentTimeTextView.text = "所用时间: $spentTimeText"
        // Unlike bindAnswerSheetHead, the finish time here comes from createdAt, formatted with a
        // localized pattern down to the minute, and is not force-unwrapped.
        finishedAtTextView.text =
            "完成时间: ${DateFormatUtils.formatDateLocalized(speakableRecordHead.createdAt, DateFormatUtils.dateTimeMinutePattern)}"
        val grade = ScoreFormatter.gradeFor(speakableRecordHead.accuracy, coursewareStandard)
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = ScoreFormatter.formatScore(coursewareStandard, grade)
        resultLinearLayout.visibility = View.VISIBLE

        // Stores the recorded duration in the TimerView property; onTick is empty in this class,
        // so nothing here updates the shown time afterwards.
        spentTime = speakableRecordHead.spentTime
        resultLinearLayout.visibility = View.VISIBLE
    }

    override fun onTick() {}
}
