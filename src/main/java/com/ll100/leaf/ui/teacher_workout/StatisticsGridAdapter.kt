/*
 * Fills a grid with one cell per test paper entry. Each cell shows a four-slice pie chart of how
 * the answers to that question split into correct, pending, not done and wrong, above a coloured
 * "wrong  correct" percentage line. getView reuses or inflates the cell and finds the question
 * through questionRepo. It counts answer states from questionStatMapping and sums points from
 * questionScoreMapping, then passes the slice values to StatisticsCellViewHolder.render. The slice
 * order built in getView must match the colour order in render, and a single tap on a chart calls
 * onItemClick with that cell's entry.
 */
package com.ll100.leaf.ui.teacher_workout

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model2.ScoreKind
import com.ll100.leaf.ui.common.testable.ChartGestureAdapter
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.div
import com.ll100.leaf.utils.minus
import com.ll100.leaf.utils.plus
import org.apache.commons.math3.fraction.BigFraction
import java.text.DecimalFormat

class StatisticsGridAdapter(
    private val entries: List<TestPaperEntry>,
    private val questionStatMapping: Map<Long, Map<Long, AnswerState>>,
    private val questionScoreMapping: Map<Long, Map<Long, BigFraction>>,
    private val questionCount: Int,
    private val answerSheets: ArrayList<HomeworkRecord>,
    val onItemClick: (TestPaperEntry) -> Unit,
    private val questionRepo: QuestionIdCollector,
) : BaseAdapter() {

    override fun getCount(): Int = entries.size

    override fun getItem(position: Int): Any = entries[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: StatisticsCellViewHolder

        // The holder is kept in the view's tag, so a recycled cell skips inflation and view
        // lookups.
        if (convertView == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_cell, parent, false)
            holder = StatisticsCellViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as StatisticsCellViewHolder
        }

        val entry = entries[position]

        // An entry with a null questionId is looked up under -1L, and the lookup result must be
        // non-null.
        val question = questionRepo.idIndex.getLast(entry.questionId ?: -1L)!!

        // A question with no recorded answers gets an empty map, so all three counts below are
        // zero.
        val answer = questionStatMapping[question.id] ?: hashMapOf()

        val correct = answer.count { it.value == AnswerState.correct }
        val wrong = answer.count { it.value == AnswerState.wrong }
        val pending = answer.count { it.value == AnswerState.pending }
        // Pending answers are left out of doneCount, so they never enter the percentage texts in
        // count mode.
        val doneCount = wrong + correct

        val questionScore = questionScoreMapping[question.id] ?: hashMapOf()
        val correctScore = questionScore.values.fold(BigFraction.ZERO) { total, itemScore -> total + itemScore }
        // The full mark for the grid is the per-question score times questionCount, so 2 points
        // and 30 gives 60. A zero result is replaced by one so the ratios below never divide by
        // zero.
        val totalScore = (entry.questionScore ?: BigFraction.ZERO).multiply(questionCount).let { it.takeIf { it != BigFraction.ZERO } ?: BigFraction.ONE }
        // Each answer adds the points it lost, full score minus scored. With a full score of 5 and
        // answers scoring 5 and 2, correctScore is 7 and wrongScore is 0 + 3 = 3.
        val wrongScore = questionScore.values.fold(BigFraction.ZERO) { total, itemScore ->
            total + ((entry.questionScore ?: BigFraction.ZERO) - itemScore)
        }
        val correctRatio = correctScore / totalScore
        val wrongRatio = wrongScore / totalScore
        val doneRatio = wrongRatio + correctRatio

        // Slices in order: correct, pending, not done, wrong
        val dataList = mutableListOf<PieEntry>()

        val decimalFormat = DecimalFormat("#.#%")

        // Questions scored by points use point totals; every other score rule uses answer counts.
        val (wrongText, correctText) = if (question.scoreRule == ScoreKind.score) {
            // The texts are shares of the points already decided. With wrongRatio 3/60 and
            // correctRatio 7/60, doneRatio is 10/60, giving 30% wrong and 70% correct.
            val wrongText = decimalFormat.format(if (doneRatio != BigFraction.ZERO) wrongRatio / doneRatio else 0)
            val correctText = decimalFormat.format(if (doneRatio != BigFraction.ZERO) correctRatio / doneRatio else 0)

            dataList.add(PieEntry(correctRatio.toFloat()))
            // Points mode keeps an empty pending slice so the four slices still line up with the
            // four colours.
            dataList.add(PieEntry(0.0f))
            // Whatever share of the full mark is neither scored nor lost becomes the not-done
            // slice.
            dataList.add(PieEntry((BigFraction.ONE - correctRatio - wrongRatio).toFloat()))
            dataList.add(PieEntry(wrongRatio.toFloat()))

            Pair(wrongText, correctText)
        } else {
            val radio = if (doneCount == 0) {
                Pair("0.0%", "0.0%")
            } else {
                Pair(
                    decimalFormat.format(wrong.toFloat() / doneCount),
                    decimalFormat.format(correct.toFloat() / doneCount)
                )
            }

            // Each count is divided by questionCount. The not-done slice is questionCount minus
            // the number of answer sheets, so with 30 and 25 sheets it is 5/30.
            dataList.add(PieEntry(correct.toFloat() / questionCount))
            dataList.add(PieEntry(pending.toFloat() / questionCount))
            dataList.add(PieEntry((questionCount - answerSheets.size).toFloat() / questionCount))
            dataList.add(PieEntry(wrong.toFloat() / questionCount))

            radio
        }

        // The question number, or an empty string, becomes the text in the chart's centre.
        holder.render(dataList, entry.questionNo ?: "")

        val style = SpannableStringBuilder()

        // A warning-coloured "! " prefix marks a cell that still has answers pending.
        if (pending > 0) {
            val pendingAsterisks = SpannableString("! ")
            pendingAsterisks.setSpan(ForegroundColorSpan(ContextCompat.getColor(view.context, R.color.warning)), 0, pendingAsterisks.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            style.append(pendingAsterisks)
        }

        val text = "$wrongText  $correctText"

        val spannableString = SpannableString(text)
        val wrongColor = ContextCompat.getColor(view.context, R.color.question_stat_wrong)
        // The wrong colour covers only wrongText. The correct colour runs from there to the end,
        // including the two separating spaces.
        spannableString.setSpan(ForegroundColorSpan(ColorUtils.instance.lighten(wrongColor, 0.3f)), 0, wrongText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val correctColor = ContextCompat.getColor(view.context, R.color.question_stat_correct)
        spannableString.setSpan(ForegroundColorSpan(ColorUtils.instance.lighten(correctColor, 0.3f)), wrongText.length, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        style.append(spannableString)

        holder.gradeView.text = style
        holder.setChartTapListener {
            onItemClick(entry)
        }
        return view
    }

    /**
     * Holds the chart and grade text of one recycled cell, so each bind only swaps in new data.
     */
    class StatisticsCellViewHolder(private val view: View) {
        private val pieChart: PieChart = view.findViewById(R.id.pie_chart)!!
        val gradeView: TextView = view.findViewById(R.id.chart_grade)!!

        fun render(entries: List<PieEntry>, centerText: String) {
            // Clearing first drops the previous entry's data from the recycled chart.
            pieChart.clear()

            // Colours are applied by index, so this order must stay correct, pending, not done,
            // wrong.
            val chartColor = listOf(
                ColorUtils.instance.lighten(ContextCompat.getColor(view.context, R.color.question_stat_correct), 0.3f),
                ContextCompat.getColor(view.context, R.color.warning),
                ContextCompat.getColor(view.context, R.color.border_primary_color),
                ColorUtils.instance.lighten(ContextCompat.getColor(view.context, R.color.question_stat_wrong), 0.3f),
            )

            val pieDataSet = PieDataSet(entries, "")
            pieDataSet.setColors(chartColor)
            pieDataSet.setSliceSpace(0f)
            pieDataSet.setSelectionShift(0f)

            val pieData = PieData(pieDataSet)
            // A text size of zero keeps per-slice values from being drawn.
            pieData.setValueTextSize(0f)
            pieChart.setDrawEntryLabels(true)
            pieChart.holeRadius = 75f
            pieChart.setData(pieData)

            pieChart.centerText = centerText
            pieChart.setCenterTextColor(Color.BLACK)
            // Centre text longer than four characters is drawn smaller so it fits inside the 75%
            // hole.
            pieChart.setCenterTextSize(if (centerText.length > 4) 13f else 15f)
            pieChart.setDrawCenterText(true)
            pieChart.setTouchEnabled(true)
            pieChart.setRotationEnabled(false)
            pieChart.legend.isEnabled = false
            pieChart.description.isEnabled = false
        }

        /**
         * The listener is replaced on every bind, so a recycled cell reports the entry it shows
         * now.
         */
        fun setChartTapListener(onClick: () -> Unit) {
            pieChart.setOnChartGestureListener(ChartTapListener(onClick))
        }

        private class ChartTapListener(private val onTap: () -> Unit) : ChartGestureAdapter() {
            /**
             * Only single taps trigger the callback; the other gestures keep the adapter's default
             * handling.
             */
            override fun onChartSingleTapped(me: MotionEvent) {
                onTap()
            }
        }
    }
}
