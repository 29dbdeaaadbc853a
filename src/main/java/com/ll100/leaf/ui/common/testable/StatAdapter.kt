/*
 * Feeds a list view with one cell per test paper entry, each drawing a ring chart whose look
 * depends on the testable style and on the answers given. The adapter indexes the answers once at
 * construction. getView then inflates a cell and shows a revision icon for question entries that
 * have a matching revision item. Finally it hands the entry to StatViewHolder.bind along with that
 * index and the question collector. bind chooses between a single-color ring (applyStyle) and a
 * two-slice score ring (showScore), and both draw through renderChart. Taps on a chart are routed
 * back to onItemClick with the entry's id.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.RevisionStatus
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model2.ScoreKind
import com.ll100.leaf.utils.ColorUtils
import org.apache.commons.math3.fraction.BigFraction

/**
 * When answers is null the index stays empty, so in PREVIEW every question counts as unfilled, and
 * in FINISHED each question scores zero with no state.
 */
class StatAdapter(
    private val entries: List<TestPaperEntry>,
    val onItemClick: (Long) -> Unit,
    private val style: TestableStyle,
    answers: List<Answer>?,
    private val revisionItems: List<QuestionState>,
    private val questionRepo: QuestionIdCollector,
) : BaseAdapter() {
    /**
     * Filled from the answers passed in; bind looks answers up in it by question id.
     */
    private var displayInputRepo: QuestionIndexRepo = QuestionIndexRepo()

    init {
        displayInputRepo = QuestionIndexRepo()
        answers?.forEach {
            displayInputRepo.add(it)
        }
    }

    override fun getCount(): Int {
        return entries.size
    }

    override fun getItem(position: Int): Any {
        return entries[position]
    }

    /**
     * The row id is just the position; taps report the entry's own id instead.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = LayoutInflater.from(parent.context)
        // A new cell is inflated on every call, so the icon and chart always start from the
        // layout's defaults.
        val view = layoutInflater.inflate(R.layout.question_stat_cell, parent, false)
        val viewHolder = StatViewHolder(view, position)
        view.tag = viewHolder

        val entry = entries[position]

        if (entry.isQuestion) {
            // Only the first revision item with a matching questionId is used; non-question
            // entries never touch the icon and keep its layout visibility.
            val revisalItem = revisionItems.firstOrNull { it.questionId == entry.questionId }

            val pieChartIcon = view.findViewById<ImageView>(R.id.pie_chart_icon)!!
            if (revisalItem != null) {
                pieChartIcon.visibility = View.VISIBLE
                // Pending revisions get the pending icon, and any other status falls through to
                // the revised icon.
                if (revisalItem.state == RevisionStatus.pending) {
                    pieChartIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            view.context,
                            R.drawable.ic_revisal_pending

                        )
                    )
                } else {
                    pieChartIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            view.context,
                            R.drawable.ic_revisal_revisd

                        )
                    )
                }
            } else {
                pieChartIcon.visibility = View.GONE
            }
        }

        viewHolder.bind(entry = entry, style = style, displayInputRepo, questionRepo)
        // The callback receives entry.id, not the entry's questionId.
        viewHolder.setOnTapListener { onItemClick(entry.id) }

        return view
    }

    /**
     * Wraps one inflated cell; the chart is looked up once here and redrawn by applyStyle or
     * showScore.
     */
    class StatViewHolder(private val view: View, @Suppress("UNUSED_PARAMETER") position: Int) {
        private val pieChart: PieChart = view.findViewById<PieChart>(R.id.pie_chart)!!

        private fun renderChart(list: ArrayList<PieEntry>, colors: List<Int>, centerText: String) {
            // Clearing first drops the previous data so a redraw does not mix old slices with new
            // ones.
            pieChart.clear()

            val dataSet = PieDataSet(list, "")
            dataSet.setColors(colors)
            dataSet.setSliceSpace(0.0f)
            dataSet.setSelectionShift(0.0f)

            val data: PieData = PieData(dataSet)
            // A value text size of zero hides the per-slice numbers, leaving only the center text;
            // with no slice gap or selection shift the ring looks continuous.
            data.setValueTextSize(0.0f)

            pieChart.setDrawEntryLabels(true)
            // A 90 percent hole turns the pie into a thin ring around the question number.
            pieChart.setHoleRadius(90.0f)
            pieChart.setData(data)
            pieChart.setCenterText(centerText)
            pieChart.setCenterTextSize(15.0f)
            pieChart.setDrawCenterText(true)
            // Touch stays on so single taps reach the gesture listener set by setOnTapListener,
            // while rotation is off so drags do not spin the ring.
            pieChart.setTouchEnabled(true)
            pieChart.setRotationEnabled(false)
            pieChart.legend.setEnabled(false)
            pieChart.description.setEnabled(false)
        }

        fun applyStyle(style: String, title: String) {
            val list: ArrayList<PieEntry> = ArrayList<PieEntry>()

            val context = view.context

            // Each triple holds the center text color (the ring color darkened by 0.1), the hole
            // color and the ring color; muted and pending share colors, as do normal and
            // processed.
            val styles =
                mapOf<String, Triple<Int, Int, Int>>(
                    "normal" to Triple(
                        ColorUtils.instance.darken(ContextCompat.getColor(context, R.color.dark_gray), 0.1f),
                        ContextCompat.getColor(context, R.color.transparent),
                        ContextCompat.getColor(context, R.color.dark_gray),
                    ),
                    "muted" to Triple(
                        ColorUtils.instance.darken(ContextCompat.getColor(context, R.color.light_gray), 0.1f),
                        ContextCompat.getColor(context, R.color.transparent),
                        ContextCompat.getColor(context, R.color.light_gray),
                    ),
                    "pending" to Triple(
                        ColorUtils.instance.darken(ContextCompat.getColor(context, R.color.light_gray), 0.1f),
                        ContextCompat.getColor(context, R.color.transparent),
                        ContextCompat.getColor(context, R.color.light_gray),
                    ),
                    "warning" to Triple(
                        ColorUtils.instance.darken(ContextCompat.getColor(context, R.color.warning), 0.1f),
                        ContextCompat.getColor(context, R.color.transparent),
                        ContextCompat.getColor(context, R.color.warning),
                    ),
                    "processed" to Triple(
                        ColorUtils.instance.darken(ContextCompat.getColor(context, R.color.dark_gray), 0.1f),
                        ContextCompat.getColor(context, R.color.transparent),
                        ContextCompat.getColor(context, R.color.dark_gray),
                    ),
                    "correct" to Triple(
                        ColorUtils.instance.darken(ContextCompat.getColor(context, R.color.question_stat_correct), 0.1f),
                        ContextCompat.getColor(context, R.color.question_stat_correct_light),
                        ContextCompat.getColor(context, R.color.question_stat_correct),
                    ),
                    "wrong" to Triple(
                        ColorUtils.instance.darken(ContextCompat.getColor(context, R.color.question_stat_wrong), 0.1f),
                        ContextCompat.getColor(context, R.color.question_stat_wrong_light),
                        ContextCompat.getColor(context, R.color.question_stat_wrong),
                    ),
                )

            // Unknown keys fall back to normal, including the string "null" that a FINISHED
            // question with no answer state produces.
            val styleColor = styles[style] ?: styles.getValue("normal")

            pieChart.setCenterTextColor(styleColor.first)
            pieChart.setHoleColor(styleColor.second)
            // A single entry of weight 1 fills the whole ring with one color.
            list.add(PieEntry(1.0f))
            renderChart(list, listOf(styleColor.third), title)
        }

        fun showScore(score: BigFraction, title: String, totalScore: BigFraction, isCollected: Boolean) {
            val grayColor = ContextCompat.getColor(view.context, R.color.light_gray)

            val list: ArrayList<PieEntry> = ArrayList<PieEntry>()
            // For collected answers, the earned part is gray and the missing part takes the wrong
            // color; otherwise the earned part takes the correct color and the rest is gray.
            val colors: List<Int> =
                if (isCollected) {
                    listOf(grayColor, ContextCompat.getColor(view.context, R.color.question_stat_wrong))
                } else {
                    listOf(ContextCompat.getColor(view.context, R.color.question_stat_correct), grayColor)
                }

            pieChart.setCenterTextColor(Color.BLACK)
            @Suppress("DEPRECATION")
            val fraction =
                score.divide(totalScore)
            // The two slices split the ring by the earned share, so a score of 3 out of 4 gives
            // slices of 0.75 and 0.25.
            list.add(PieEntry(fraction.toFloat()))
            list.add(PieEntry(1 - fraction.toFloat()))
            renderChart(list, colors, title)
        }

        fun bind(entry: TestPaperEntry, style: TestableStyle, displayInputRepo: QuestionIndexRepo, questionRepo: QuestionIdCollector) {
            val questionIndex = questionRepo.idIndex
            // Entries without a questionId look up -1. Only the PREVIEW and FINISHED branches need
            // a question to be found, and every branch needs questionNo.
            val question = questionIndex.getLast(entry.questionId ?: -1)

            // PENDING ignores the answers and draws every entry muted.
            if (style == TestableStyle.PENDING) {
                applyStyle("muted", entry.questionNo!!)
            }

            // In PREVIEW, a question with any unfilled answer shows as warning, and otherwise it
            // is muted.
            if (style == TestableStyle.PREVIEW) {
                val answers = displayInputRepo.questionId
                    .getAll(
                        question!!.id
                    )
                // no answers at all counts as unfilled
                if (answers.isEmpty() || answers.any { it.state == AnswerState.unfilled }) {
                    applyStyle("warning", entry.questionNo!!)
                } else {
                    applyStyle("muted", entry.questionNo!!)
                }
            }

            if (style == TestableStyle.FINISHED) {
                val answerList = displayInputRepo.questionId.getAll(question!!.id)
                // Scores of all answers are summed, with a null score counting as zero, and a
                // single collected answer marks the whole question as collected.
                var score = BigFraction.ZERO
                var isCollected = false
                var state: AnswerState? = null
                answerList.forEach {
                    score = score.add(it.score ?: BigFraction.ZERO)
                    isCollected = isCollected || it.collected
                    // The list sets a priority and the loop stops on reaching the state already
                    // held, so a later answer can only replace it with an earlier-listed state;
                    // answers correct then wrong end at wrong, and once pending is held nothing
                    // changes it.
                    for (s in listOf(AnswerState.pending, AnswerState.wrong, AnswerState.processed, AnswerState.correct)) {
                        if (state == s) {
                            break
                        } else if (it.state === s) {
                            state = s
                        }
                    }
                }

                // The state rule uses the winning state's string form as the style key, the score
                // rule requires entry.questionScore, and any other rule is drawn muted.
                if (question.scoreRule == ScoreKind.state) {
                    applyStyle(state.toString(), entry.questionNo!!)
                } else if (question.scoreRule == ScoreKind.score) {
                    showScore(score, entry.questionNo!!, entry.questionScore!!, isCollected)
                } else {
                    applyStyle("muted", entry.questionNo!!)
                }
            }
        }

        fun setOnTapListener(onItemClick: () -> Unit) {
            // Setting the listener replaces any earlier one, so only the latest callback fires.
            pieChart.onChartGestureListener = TapListener(onItemClick)
        }

        /**
         * Only single taps are forwarded, and other gestures keep the base class's handling.
         */
        private class TapListener(private val onTap: () -> Unit) : ChartGestureAdapter() {
            override fun onChartSingleTapped(me: MotionEvent) {
                onTap()
            }
        }
    }
}
