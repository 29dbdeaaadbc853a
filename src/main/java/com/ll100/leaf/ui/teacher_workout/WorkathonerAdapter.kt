/*
 * Fills a grid with one cell per student holder, showing that student's homework result, time
 * spent, status markers and rank. getView finds the paper whose workathonerId equals the holder's
 * id, turns its score against totalScore into a one-decimal percentage and formats it according to
 * rankType. It then sets the overdue, check, revised and resubmission markers and reads the rank
 * from sortedWorkathonersMapping under the same id. rankType, workathonerRecords, totalScore and
 * the mapping are mutable and read on every bind, so changes show only once cells are rebuilt.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.StudentHolder
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.ScoreFormatter
import java.math.BigDecimal
import java.util.HashMap

/**
 * workathoners must be non-null, because getCount and getView dereference it with !!, which throws
 * otherwise. A null workathonerRecords leaves every cell in the unfinished state.
 */
class WorkathonerAdapter(private val workathoners: List<StudentHolder>?,
                         context: Context,
                         var workathonerRecords: List<HomeworkPaper>?,
                         private var standard: ScoreType,
                         var totalScore: BigDecimal,
                         var sortedWorkathonersMapping: HashMap<Long, Int>,
                         val onClickItem: ((homeworkPaper: HomeworkPaper) -> Unit)?) : BaseAdapter() {
    /**
     * Selects the display mode: "rank" and "shanghai_rank" show a grade, "score" shows the raw
     * score, and null or any other value shows a percentage.
     */
    var rankType: String? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return workathoners!!.size
    }

    override fun getItem(position: Int): StudentHolder {
        return workathoners!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A fresh view and holder are inflated on every call and convertView is not reused, so each
     * cell starts from the layout's default visibilities.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val newView = inflater.inflate(R.layout.workathoners_grid_item, null)

        val holder = WorkathonerViewHolder(
                itemNameTextView = newView.findViewById(R.id.workathoner_item_name)!!,
                itemFinishedTextView = newView.findViewById(R.id.workathoner_item_score)!!,
                finishedTimeTextView = newView.findViewById(R.id.workathoner_item_finishedTime)!!,
                overdueHomework = newView.findViewById(R.id.workathoner_item_overdue)!!,
                checkStatus = newView.findViewById(R.id.workathoner_item_check_status)!!,
                rankingTextView = newView.findViewById(R.id.workathoner_item_ranking_text)!!,
                revisedIcon = newView.findViewById(R.id.workathoner_item_revisal)!!,
                repeatedlyIcon = newView.findViewById(R.id.workathoner_submit_repeatedly)!!)

        newView.tag = holder

        val title = workathoners!![position]    //get data

        //显示数据
        val name = title.student.name
        holder.itemNameTextView.text = name

        // If several papers share a workathonerId, the first one wins; no match leaves
        // homeworkPaper null.
        val homeworkPaper = workathonerRecords?.firstOrNull { it.workathonerId == title.id }
        // A non-null finishedAt is what counts as finished for the result text; the marker block
        // below checks isFinished instead.
        if (homeworkPaper?.finishedAt != null) {
            if (homeworkPaper.score != null) {
                val origin = homeworkPaper.score!!
                val totalScore = totalScore
                val ratio = ScoreFormatter.instance.ratio(origin, totalScore)
                // The ratio is scaled to a percentage with one decimal, rounded half-up: a ratio
                // of 0.6667 becomes 66.7.
                val accuracy = ratio.multiply(BigDecimal(100)).setScale(1, BigDecimal.ROUND_HALF_UP)

                holder.itemFinishedTextView.textSize = 20f

                val finishedComment = when (rankType) {
                    "rank", "shanghai_rank" -> {
                        val itemFinished = SpannableStringBuilder()

                        // The grade is computed against the adapter's standard, and a half-size "
                        // 等级" suffix follows it.
                        val arrayOfRankAndPercentile = ScoreFormatter.instance.gradeFor(accuracy, standard)

                        val gradeShowTheFinishedComment = ScoreFormatter.instance.buildSuperscriptText(arrayOfRankAndPercentile)
                        itemFinished.append(gradeShowTheFinishedComment)

                        val itemLevelText = SpannableString(" 等级")
                        itemLevelText.setSpan(RelativeSizeSpan(0.5f), 0, itemLevelText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        itemFinished.append(itemLevelText)
                        itemFinished
                    }
                    "score" -> {
                        val itemFinished = SpannableStringBuilder()
                        // This branch prints the raw score, not the percentage, followed by a
                        // half-size " 分" suffix.
                        itemFinished.append(homeworkPaper.score.toString())

                        val itemScoreText = SpannableString(" 分")
                        itemScoreText.setSpan(RelativeSizeSpan(0.5f), 0, itemScoreText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        itemFinished.append(itemScoreText)
                        itemFinished
                    }
                    else -> {
                        // Any other rankType ignores standard and always grades and formats with
                        // ScoreType.percent.
                        val arrayOfRankAndPercentile = ScoreFormatter.instance.gradeFor(accuracy, ScoreType.percent)
                        ScoreFormatter.instance.formatScore(ScoreType.percent, arrayOfRankAndPercentile)
                    }

                }
                holder.itemFinishedTextView.text = finishedComment
            } else {
                // A finished paper without a score shows a completed label at the smaller 17sp
                // size instead of a result.
                holder.itemFinishedTextView.textSize = 17f
                holder.itemFinishedTextView.text = "已完成"
            }

            val spentTime = homeworkPaper.spentTime
            holder.finishedTimeTextView.text = DateFormatUtils.instance.formatMinutesSeconds(spentTime)
        } else {
            // Papers that are missing or lack finishedAt get a placeholder time and an unfinished
            // label.
            holder.finishedTimeTextView.text = "-:--"
            holder.itemFinishedTextView.textSize = 17f
            holder.itemFinishedTextView.text = "未完成"
        }

        if (homeworkPaper != null && homeworkPaper.isFinished) {
            if (homeworkPaper.overdue) {
                holder.overdueHomework.visibility = View.VISIBLE
            } else {
                holder.overdueHomework.visibility = View.GONE
            }

            // An unconfirmed paper shows the check marker and hides the overdue marker even when
            // overdue is true, so at most one of the two is visible.
            if (!homeworkPaper.isConfirmed) {
                holder.checkStatus.visibility = View.VISIBLE
                holder.overdueHomework.visibility = View.GONE
            } else {
                holder.checkStatus.visibility = View.GONE
            }

            // revised is compared with true so that a null value counts as not revised.
            if (homeworkPaper.revised != true) {
                holder.revisedIcon.visibility = View.GONE
            } else {
                holder.revisedIcon.visibility = View.VISIBLE
            }

            // More than one submission marks the paper as resubmitted.
            if (homeworkPaper.submissionCount > 1) {
                holder.repeatedlyIcon.visibility = View.VISIBLE
            } else {
                holder.repeatedlyIcon.visibility = View.GONE
            }
        } else {
            // Without a finished paper the overdue, check and revised markers are hidden; the
            // resubmission icon keeps its layout default.
            holder.overdueHomework.visibility = View.GONE
            holder.checkStatus.visibility = View.GONE
            holder.revisedIcon.visibility = View.GONE
        }

        newView.setOnClickListener {
            // Taps do nothing for students without a finished paper, and nothing happens when
            // onClickItem is null.
            if (homeworkPaper != null && homeworkPaper.isFinished) {
                this.onClickItem?.invoke(homeworkPaper)
            }
        }

        // Students absent from sortedWorkathonersMapping get an empty rank text; a mapping of id 7
        // to 3 shows "3" for the student with id 7.
        val rankIndex = sortedWorkathonersMapping[title.id]?.toString() ?: ""
        holder.rankingTextView.text = rankIndex

        return newView
    }

    inner class WorkathonerViewHolder(
            val itemNameTextView: TextView,
            val itemFinishedTextView: TextView,
            val finishedTimeTextView: TextView,
            val overdueHomework: TextView,
            val checkStatus: TextView,
            val rankingTextView: TextView,
            val revisedIcon: TextView,
            val repeatedlyIcon: TextView)

}
