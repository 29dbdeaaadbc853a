/*
 * Header for a speakable test result. It inflates study_speakable_header into itself and fills the
 * rows for spent time, finish time, estimated time and score. The two binders take different
 * result models, but both grade accuracy with ScoreFormatter.gradeFor against the courseware
 * standard and then reveal the result row. showNotFinished hides that row again, while
 * showNoRecord only replaces the texts. It implements TimerView, but onTick does nothing, and
 * spentTime is set only by bindSpeakableRecord.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperResult
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SubmissionResult
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.TimerView
import io.reactivex.disposables.Disposable
import viewbinding.bindView

class StudyTestableHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), TimerView {
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    /**
     * The bindView properties resolve their ids in the layout inflated by init below.
     */
    val detailTextView: TextView by bindView(R.id.homework_test_paper_header_show_detail)
    val resultLinearLayout: LinearLayout by bindView(R.id.homework_test_paper_result_layout)
    val resultValueTextView: TextView by bindView(R.id.homework_test_paper_result_value)
    val resultTagTextView: TextView by bindView(R.id.homework_test_paper_result_tag)
    val estimateTimeTextView: TextView by bindView(R.id.homework_test_paper_header_deadline_at)
    val finishedAtTextView: TextView by bindView(R.id.homework_test_paper_header_finished_time)
    val spentTimeTextView: TextView by bindView(R.id.homework_test_paper_header_spent_time)

    init {
        // Inflating with this as root attaches the children to the header, which the bindView
        // lookups depend on.
        LayoutInflater.from(context).inflate(R.layout.study_speakable_header, this)
    }

    fun bindAnswerSheetHead(answerSheetHead: SubmissionResult, coursewareStandard: ScoreType) {
        // A null spentTime shows the fallback label instead of a formatted duration.
        spentTimeTextView.text = "所用时间: " + (answerSheetHead.spentTime?.let { DateFormatUtils.instance.formatMinutesSeconds(it) } ?: "未记录")
        // submittedAt must be non-null, or the !! throws.
        finishedAtTextView.text = "完成时间: " + DateFormatUtils.instance.formatDate(answerSheetHead.submittedAt!!, DateFormatUtils.instance.chineseDatePattern)
        // gradeFor turns accuracy into a pair for the given standard; formatScore renders that
        // pair and the tag shows the standard's label.
        val pair = ScoreFormatter.instance.gradeFor(answerSheetHead.accuracy, coursewareStandard)
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = ScoreFormatter.instance.formatScore(coursewareStandard, pair)
        resultLinearLayout.visibility = View.VISIBLE
    }

    fun bindCourseware(courseware: Courseware2) {
        // estimateTime is converted to Long so it uses the same minutes-seconds format as the
        // spent time.
        estimateTimeTextView.text = "预估时间: " + DateFormatUtils.instance.formatMinutesSeconds(courseware.estimateTime.toLong())
    }

    fun showNoRecord() {
        spentTimeTextView.text = "所用时间: " + "未记录"
        finishedAtTextView.text = "完成时间: " + "未记录"
    }

    /**
     * This also hides the result row, so it undoes a previous bind; showNoRecord leaves the row's
     * visibility unchanged.
     */
    fun showNotFinished() {
        spentTimeTextView.text = "所用时间: " + "尚未完成"
        finishedAtTextView.text = "完成时间: " + "尚未完成"
        resultLinearLayout.visibility = View.GONE
    }

    fun bindSpeakableRecord(speakableRecordHead: PaperResult, coursewareStandard: ScoreType) {
        spentTimeTextView.text = "所用时间: " + (speakableRecordHead.spentTime?.let { DateFormatUtils.instance.formatMinutesSeconds(it) } ?: "未记录")
        // The finish time comes from createdAt in a localized date-time-minute pattern, unlike
        // bindAnswerSheetHead, which uses submittedAt with the Chinese date pattern.
        finishedAtTextView.text = "完成时间: " + DateFormatUtils.instance.formatDateLocalized(speakableRecordHead.createdAt, DateFormatUtils.instance.dateTimeMinutePattern)
        val pair = ScoreFormatter.instance.gradeFor(speakableRecordHead.accuracy, coursewareStandard)
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = ScoreFormatter.instance.formatScore(coursewareStandard, pair)
        resultLinearLayout.visibility = View.VISIBLE
        // The spent time is also kept in the TimerView state.
        spentTime = speakableRecordHead.spentTime
        resultLinearLayout.visibility = View.VISIBLE
    }

    override fun onTick() {
    }
}
