/*
 * Builds a teacher's share screen for one homework of a workathon. It reads the workathon,
 * workathoners and homework papers from the launching intent and shows summary figures: average
 * accuracy, the number below 60 and the number not submitted. It then fills a top-three list and a
 * selectable list of excellent workathoners, and the button sends the selection to create a
 * showcase whose URL opens in a web view. All four inner comparators look papers up in
 * workathonerPaperMap, so onSessionReady fills that map before any sort runs. Item clicks toggle
 * selectedWorkathoners, and the button reads it.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Resource
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.StudentHolder as Workathoner
import com.ll100.leaf.request.HomeworkShowcaseCreateRequest
import com.ll100.leaf.utils.ChainComparator
import com.ll100.leaf.utils.DateFormatUtils
import app.metadata.Version
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import java.math.BigDecimal
import java.util.Collections
import java.util.Comparator
import java.util.Date

@Version(R.layout.activity_share_courseware)
class ShareCoursewareActivity : AccountActivity() {
    val topThreeRecycle by bindView<RecyclerView>(R.id.top_three_recycle)
    val excellentRecycle by bindView<RecyclerView>(R.id.excellent_homeworks_recycle)
    val coursewareNameTextView by bindView<TextView>(R.id.about_name_text)
    val subjectNameTextView by bindView<TextView>(R.id.version_text)
    val averageScoreTextView by bindView<TextView>(R.id.average_score_text)
    val notSubmitTextView by bindView<TextView>(R.id.not_submit_count)
    val notPassCountTextView by bindView<TextView>(R.id.below_pass_count)
    val teachershipSelectedButton by bindView<MaterialButton>(R.id.clazz_selected_button)
    val topThreeSection by bindView<LinearLayout>(R.id.top_three_section)
    val excellentSection by bindView<LinearLayout>(R.id.user_about_debug_ll)
    val secondaryTitle by bindView<TextView>(R.id.courseware_secondary_title)

    /**
     * Defaults to 0 when the intent carries no "homeworkId" extra.
     */
    var homeworkId: Long = 0
    lateinit var homework: Courseware
    lateinit var workathon: Workathon
    lateinit var totalScore: String
    private var workathoners = mutableListOf<Workathoner>()
    private var homeworkPapers = mutableListOf<HomeworkPaper>()
    /**
     * Maps workathonerId to paper. If two papers share a workathonerId, the later one in
     * homeworkPapers replaces the earlier one.
     */
    var workathonerPaperMap = hashMapOf<Long, HomeworkPaper>()
    /**
     * Holds workathoners in click order. This list is what the showcase request sends.
     */
    var selectedWorkathoners = arrayListOf<Workathoner>()

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle("分享作业")

        homeworkId = intent.getLongExtra("homeworkId", 0)
        workathon = intent.getSerializableExtra("workathon") as Workathon

        // If no homework in the workathon has homeworkId, this throws and the rest of the setup
        // never runs.
        homework = workathon.homeworks.firstOrNull { it.id == homeworkId } ?: throw NullPointerException()
        // The !! throws when the "totalScore" extra is absent.
        totalScore = intent.getStringExtra("totalScore")!!

        workathoners = intent.getSerializableExtra("workathoners") as MutableList<Workathoner>
        homeworkPapers = intent.getSerializableExtra("homeworkPapers") as MutableList<HomeworkPaper>
        // Cleared so that each session starts with nothing selected.
        selectedWorkathoners.clear()

        coursewareNameTextView.text = homework.coursewareName
        subjectNameTextView.text = this.workathon.subjectName
        homeworkPapers.forEach {
            workathonerPaperMap.put(it.workathonerId, it)
        }
        val partitionName = homework.partitionName
        val coursewareSubhead = homework.coursewareSubhead

        //次标题 显示逻辑
        if (partitionName.isNullOrBlank() && coursewareSubhead.isNullOrBlank()) {
            secondaryTitle.visibility = View.GONE
        } else {
            secondaryTitle.visibility = View.VISIBLE
            // With subhead "Unit 1" and partition "Part A" the text is "Unit 1 - Part A". If only
            // one of them is non-null, that one is shown alone.
            secondaryTitle.text = listOfNotNull(coursewareSubhead, partitionName).joinToString(
                prefix = "",
                postfix = "",
                separator = " - "
            )
        }
        // Papers need a non-null score to count toward the average and the below-60 count.
        // finishedWorkathoners only needs isFinished, so a finished paper with no score still
        // enters the ranking, where ScoreComparator treats its score as -1.
        val finishedHomeworks = homeworkPapers.filter { it.isFinished && it.score != null }
        val finishedWorkathoners = homeworkPapers.filter { it.isFinished == true }
        val finishedWorkathonersIds = finishedWorkathoners.map {
            it.workathonerId
        }

        // Top-three order: on time first, then score high to low, then shortest time, then
        // earliest finish. Each comparator is used only when the one before it returns 0.
        val comparator =
            ChainComparator<Workathoner>(
                OverdueComparator(),
                ScoreComparator(),
                SpentTimeComparator(),
                FinishedAtComparator()
            )
        // Keeps only workathoners who have a finished paper, in their original order, as a mutable
        // copy that the two sorts below reorder in place.
        var copyedWorkathoners = workathoners.filter {
            finishedWorkathonersIds.contains(it.id)
        }.toMutableList()
        Collections.sort(copyedWorkathoners, comparator)

        if (!finishedHomeworks.isNullOrEmpty()) {
            // Averages the accuracy as doubles. For example, 80, 95 and 70 give 81.67, which shows
            // as "81.7%".
            val averageScore =
                finishedHomeworks.map { it.accuracy.toDouble() }.average()

            averageScoreTextView.text = "%.1f".format(averageScore) + "%"
        } else {
            averageScoreTextView.text = "无人提交"
        }
        // The excellent section is shown only for repeat-text or speech-text homework. The empty
        // check below can still hide it.
        if (!homework.isRepeatText()) {
            if (!homework.isSpeechText()) {
                excellentSection.visibility = View.GONE
            } else {
                excellentSection.visibility = View.VISIBLE
            }
        } else {
            excellentSection.visibility = View.VISIBLE
        }

        // With no finished workathoners, both lists are hidden whatever the homework type.
        if (copyedWorkathoners.isEmpty()) {
            topThreeSection.visibility = View.GONE
            excellentSection.visibility = View.GONE
        }
        // take returns a new list, so re-sorting copyedWorkathoners later does not change these
        // three.
        val showTop3Data: List<Workathoner> = copyedWorkathoners.take(3)
        // The top adapter gets every paper, not just the finished ones.
        val showOtherData = homeworkPapers

        val mAdapter = ShareTopAdapter(
            showTop3Data,
            showOtherData,
            totalScore
        )
        topThreeRecycle.adapter = mAdapter
        topThreeRecycle.layoutManager = LinearLayoutManager(this)

        // 优秀作业列表按分数、用时、完成时间、逾期重新排序
        Collections.sort(
            copyedWorkathoners,
            ChainComparator<Workathoner>(
                ScoreComparator(),
                SpentTimeComparator(),
                FinishedAtComparator(),
                OverdueComparator()
            )
        )
        // Gets the list in the re-sorted score-first order, unlike the on-time-first top three.
        val recAdapter = ShareExcellentAdapter(copyedWorkathoners, homeworkPapers)
        excellentRecycle.adapter = recAdapter
        excellentRecycle.layoutManager = LinearLayoutManager(this)
        // Selection is kept in selectedWorkathoners, not in the adapter. contains and remove rely
        // on Workathoner equality.
        val itemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            val workathoner = adapter.data.get(position) as Workathoner
            // Only the clicked row's check image is changed to match the new state.
            var check_img = view.findViewById<View>(R.id.check_button) as ImageView
            if (selectedWorkathoners.contains(workathoner)) {
                selectedWorkathoners.remove(workathoner)
                check_img.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.select_uncheck
                    )
                )
            } else {
                selectedWorkathoners.add(workathoner)
                check_img.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.select_check
                    )
                )
            }
        }
        recAdapter.setOnItemClickListener(itemClickListener)

        // BigDecimal comparison ignores scale, so an accuracy of 60.00 counts as passing.
        notPassCountTextView.text = finishedHomeworks.count { it.accuracy < 60.toBigDecimal() }.toString()
        // Every finished paper counts as submitted, even one with a null score. For example, 30
        // workathoners and 26 finished papers show 4.
        notSubmitTextView.text = (workathoners.size - homeworkPapers.count { it.isFinished }).toString()

        teachershipSelectedButton.setOnClickListener {
            showProgressDialog("预览生成中....")
            // Built when the button is pressed, so it sends the selection as it stands then, even
            // if empty.
            val req = HomeworkShowcaseCreateRequest().apply {
                setPath()
                setHomework(this@ShareCoursewareActivity.homeworkId)
                setWorkathoners(selectedWorkathoners)
            }
            // The progress dialog is dismissed in the doFinally callback, which the shown code attaches
            // before the success handler.
            request(req).doFinally { dismissDialog() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t: Resource ->
                    val intent = Intent(this, ShareWebViewContainerActivity::class.java)
                   // On success, the returned Resource URL goes to the web view together with the
                   // courseware name, class name and publish date. On failure, the error message
                   // is shown as a toast.
                   intent.putExtra("url", t.url)
                   intent.putExtra("coursewareName", this.homework.coursewareName)
                   intent.putExtra("clazzName", workathon.clazz.fullname)
                   // Passes the date as a string already formatted with datePattern.
                   intent.putExtra(
                        "publishedAt",
                        DateFormatUtils.instance.formatDate(
                            workathon.publishedAt,
                            DateFormatUtils.instance.datePattern
                        )
                    )
                   startActivity(intent)
                }, { e ->
                    Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                })
        }

    }


    /**
     * Sorts scores high to low. A missing paper or null score counts as -1, so it falls behind any
     * real score.
     */
    inner class ScoreComparator : Comparator<Workathoner> {
        override fun compare(w1: Workathoner, w2: Workathoner): Int {
            val paper1 = workathonerPaperMap[w1.id]
            val paper2 = workathonerPaperMap[w2.id]
            val score1 = paper1?.score ?: BigDecimal("-1")
            val score2 = paper2?.score ?: BigDecimal("-1")
            // Arguments are swapped for descending order. With w1 at 90 and w2 at 85, 85 compared
            // to 90 gives -1, so w1 comes first.
            return score2.compareTo(score1)
        }

    }

    /**
     * Sorts spent time low to high, so 120 comes before 300. A missing paper counts as 0.
     */
    inner class SpentTimeComparator : Comparator<Workathoner> {
        override fun compare(w1: Workathoner, w2: Workathoner): Int {
            val paper1 = workathonerPaperMap[w1.id]
            val paper2 = workathonerPaperMap[w2.id]
            val spentTime1 = paper1?.spentTime ?: 0L
            val spentTime2 = paper2?.spentTime ?: 0L
            // Returns -1, 0 or 1 explicitly rather than subtracting the two values.
            return when {
                spentTime1 < spentTime2 -> -1
                spentTime1 == spentTime2 -> 0
                else -> 1
            }
        }
    }

    /**
     * Compares w1 to w2, so false sorts before true and on-time workathoners come first. A
     * workathoner with no paper counts as overdue.
     */
    inner class OverdueComparator : Comparator<Workathoner> {
        override fun compare(w1: Workathoner, w2: Workathoner): Int {
            val paper1 = workathonerPaperMap[w1.id]
            val paper2 = workathonerPaperMap[w2.id]
            val overdue1 = paper1?.overdue ?: true
            val overdue2 = paper2?.overdue ?: true
            // Boolean compareTo orders false before true.
            return overdue1.compareTo(overdue2)
        }
    }

    /**
     * Sorts earlier finish first. A missing paper or finishedAt counts as the moment of
     * comparison, which places it after any past finish time.
     */
    inner class FinishedAtComparator : Comparator<Workathoner> {
        override fun compare(w1: Workathoner, w2: Workathoner): Int {
            val paper1 = workathonerPaperMap[w1.id]
            val paper2 = workathonerPaperMap[w2.id]
            val finishedAt1 = paper1?.finishedAt ?: Date()
            val finishedAt2 = paper2?.finishedAt ?: Date()
            return finishedAt1.compareTo(finishedAt2)
        }
    }
}
