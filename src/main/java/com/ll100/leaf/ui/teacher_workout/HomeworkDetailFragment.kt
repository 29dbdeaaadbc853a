/*
 * Fills the teacher's homework detail screen once its view is ready, using state read from the
 * hosting HomeworkMainActivity. onViewReady copies that state into fields first, because each bind
 * method reads those fields. The title and total score come from the test paper, or from one of
 * its partitions, when the homework is a test paper. Otherwise they come from the courseware, with
 * a fixed total of "100". The allow-display button asks for confirmation, sends a request for this
 * homework and then re-binds the detail from the response. Scrolling switches the activity's swipe
 * refresh and a divider, and the average section covers only finished records that have a score.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2 as CoursewareInfo
import com.ll100.leaf.model.HomeworkBundle
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.StudentHolder
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.HomeworkAllowDisplayCorrectRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.utils.DateFormatUtils
import app.metadata.Version
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import viewbinding.bindView

@Version(R.layout.fragment_teacher_homework_detail)
class HomeworkDetailFragment : BaseFragment() {

    val textbookSeriesTextView: TextView by bindView(R.id.homework_detail_textbook_series)

    val volumeNameTextView: TextView by bindView(R.id.homework_detail_series_volume_name)

    val deadlineOnTextView: TextView by bindView(R.id.homework_detail_deadline_on)

    val publishedOnTextView: TextView by bindView(R.id.homework_detail_published_on)

    val remarkTextView: TextView by bindView(R.id.homework_detail_remark)

    val clazzFullnameTextView: TextView by bindView(R.id.homework_detail_clazz_fullname)

    val assignerNameTextView: TextView by bindView(R.id.homework_detail_assigner_name)

    val totalScoreTextView: TextView by bindView(R.id.homework_detail_total_score)

    val spentTimeTextView: TextView by bindView(R.id.homework_detail_spent_time)

    val coursewareCodeTextView: TextView by bindView(R.id.homework_detail_courseware_code)

    val accessAnswerTextView: TextView by bindView(R.id.access_answer_text)

    val allowDisplayButton: TextView by bindView(R.id.homework_detail_allow_display_button)

    val allowDisplayLayout: LinearLayout by bindView(R.id.allow_display_layout)

    val dividerView: View by bindView(R.id.divider_view)

    val scrollView: NestedScrollView by bindView(R.id.scroll_view)

    val averageSection: LinearLayout by bindView(R.id.homework_average_section)

    val averageScoreText: TextView by bindView(R.id.homework_average_score)


    val coursewareNameTextView: TextView by bindView(R.id.homework_detail_courseware_name)


    /**
     * These lateinit fields are assigned only in onViewReady. Calling any bind method before that
     * point throws UninitializedPropertyAccessException.
     */
    lateinit var homework: Courseware
    lateinit var workathon: Workathon
    /**
     * bindTestPaperInfo dereferences this with !!. It is reached only when homework.isTestPaper()
     * is true, and a null value there would throw.
     */
    private var testPaperInfo: PaperBundle? = null
    lateinit var courseware: CoursewareInfo
    private var questions: List<StudentHolder> = ArrayList()
    private var answerRecords: List<HomeworkPaper> = ArrayList()

    companion object {
        fun create(): HomeworkDetailFragment {
            return HomeworkDetailFragment()
        }
    }

    /**
     * Used for the non-test-paper path: the total is fixed at "100" and the allow-display row is
     * hidden.
     */
    private fun bindCoursewareInfo() {
        totalScoreTextView.text = "100"
        coursewareNameTextView.text = courseware.name.toString()
        allowDisplayLayout.visibility = View.GONE
    }

    /**
     * Runs in onViewReady and again after a successful allow request, so the button and label
     * follow homework.allowDisplayCorrect. When that flag is false, the label's text is left
     * unchanged.
     */
    private fun bindHomeworkDetail() {
        volumeNameTextView.text = homework.schoolbook.fullname
        textbookSeriesTextView.text = homework.textbookName
        coursewareCodeTextView.text = courseware.code
        if (homework.allowDisplayCorrect) {
            allowDisplayButton.visibility = View.GONE
            accessAnswerTextView.text = "已允许"
        } else {
            allowDisplayButton.visibility = View.VISIBLE
        }
    }

    /**
     * With a partition id, for example 3, the partition with id 3 supplies the total score, and
     * the title becomes the paper name, a space, then the partition name. If no partition has that
     * id, the !! throws.
     */
    private fun bindTestPaperInfo() {
        val partitionId = homework.testPaperPartitionId
        val testPaper = testPaperInfo!!.testPaper
        if (partitionId != null) {
            val partition = testPaper.partitions.find { partition -> partition.id == partitionId }!!
            totalScoreTextView.text = partition.totalScore.toString()
            coursewareNameTextView.text = testPaper.name + " " + partition.name
        } else {
            totalScoreTextView.text = testPaper.totalScore
            coursewareNameTextView.text = testPaper.name.toString()
        }
    }

    /**
     * Builds the request for the current homework id and returns the activity's request
     * observable. Nothing is sent until the click handler subscribes to it.
     */
    private fun createAllowDisplayObservable(): Observable<HomeworkBundle> {
        val request = HomeworkAllowDisplayCorrectRequest()
        // setPath() runs before the homework id is set, so that it does not overwrite the id.
        request.setPath()
        request.setHomework(homework.id)

        return baseActivity().request(request)
    }

    override fun onViewReady() {
        // The cast fails with ClassCastException if this fragment is hosted by any other activity.
        val activity = activity as HomeworkMainActivity
        homework = activity.homework
        workathon = activity.workathon
        questions = activity.workathoners
        answerRecords = activity.homeworkPapers
        testPaperInfo = activity.testPaperInfo
        courseware = activity.courseware

        assignerNameTextView.text = workathon.assignerName
        clazzFullnameTextView.text = workathon.clazz.fullname
        // A null or empty remark shows the placeholder "无" instead of a blank.
        if (workathon.remark.isNullOrEmpty()) {
            remarkTextView.text = "无"
        } else {
            remarkTextView.text = workathon.remark
        }

        // Pull-to-refresh only at the top; the divider shows once the content is scrolled
        scrollView.setOnScrollChangeListener { v: NestedScrollView?,
                                               scrollX: Int,
                                               scrollY: Int,
                                               oldScrollX: Int,
                                               oldScrollY: Int ->
            if (scrollY > 0) {
                activity.swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                activity.swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }

        // Both times use the minute pattern, but only the deadline goes through the localized
        // formatter.
        publishedOnTextView.text = DateFormatUtils.instance.formatDate(
            workathon.publishedAt,
            DateFormatUtils.instance.dateTimeMinutePattern)
        deadlineOnTextView.text = DateFormatUtils.instance.formatDateLocalized(
            workathon.deadlineAt,
            DateFormatUtils.instance.dateTimeMinutePattern)

        bindHomeworkDetail()

        // Finished records counted against the size of the activity's workathoners list; for
        // example, 3 finished out of 5 shows "3/5".
        spentTimeTextView.text = "${answerRecords.count { a -> a.isFinished }}/${questions.size}"
        if (homework.isTestPaper()) {
            bindTestPaperInfo()
        } else {
            bindCoursewareInfo()
        }

        // The request is created and subscribed only when the confirm observable emits. Its result
        // is observed on the main thread because the success handler changes views.
        allowDisplayButton.setOnClickListener {
            baseActivity().confirmDialog("是否允许查看答案", "学生立即可以查看正确答案, 允许后无法取消", "允许", "取消")
                .subscribe(Consumer {
                    createAllowDisplayObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            allowDisplayButton.visibility = View.GONE
                            // The flag from the server response is copied into the local homework,
                            // so that bindHomeworkDetail reflects the server's state.
                            homework.allowDisplayCorrect = it.homework.allowDisplayCorrect
                            bindHomeworkDetail()
                        }, Consumer {
                            baseActivity().showError(it)
                        })
                })
        }

        // Only finished records with a non-null score count toward the average. For example,
        // scores 80 and 90 plus one finished null give 85.00.
        val validAnswerRecords = answerRecords.filter { a -> a.isFinished && a.score != null }
        // The section is hidden when no record qualifies, so average() is never applied to an
        // empty list.
        if (validAnswerRecords.isNotEmpty()) {
            val avg = validAnswerRecords.map { a -> a.score!!.toDouble() }.average()
            averageScoreText.text = String.format("%.2f", avg)
            averageSection.visibility = View.VISIBLE
        } else {
            averageSection.visibility = View.GONE
        }
    }
}
