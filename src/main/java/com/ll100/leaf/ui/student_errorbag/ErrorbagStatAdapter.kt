/*
 * Renders one list row per semester summary of error counts: a title, then either an empty-state
 * layout or a pie chart with a colour legend and a total. convert picks the visible layout and
 * folds the summary into at most five slices, the four largest counts plus one combined remainder.
 * renderChart then redraws the chart and legend from that list. Each name's colour is derived from
 * the name itself, so a name keeps the same colour in every row and on every bind. The legend
 * entries, chart colours and pie entries are all built in the same list order, so legend entry i
 * matches slice i.
 */
package com.ll100.leaf.ui.student_errorbag

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.NameCount
import com.ll100.leaf.model.SubjectSummary
import com.ll100.leaf.utils.DimensionUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.math.BigInteger
import java.security.MessageDigest

class ErrorbagStatAdapter(
        statsBySemesters: MutableList<SubjectSummary>,
        private val semesters: List<Campaign>
) : BaseQuickAdapter<SubjectSummary, BaseViewHolder>(R.layout.item_student_error_bag_stastic, statsBySemesters) {
    override fun convert(holder: BaseViewHolder, statsBySemesters: SubjectSummary) {
        holder.itemView.apply {
            // A summary with a null semesterId never matches a campaign, so it gets the fallback
            // title.
            val semester = semesters.firstOrNull { statsBySemesters.semesterId != null && it.id == statsBySemesters.semesterId }
            findViewById<TextView>(R.id.clazz_name)!!.text = semester?.title ?: "本学期"

            val legend = findViewById<LinearLayout>(R.id.legend)!!
            val emptyLayout = findViewById<LinearLayout>(R.id.empty_layout)!!
            val statLayout = findViewById<RelativeLayout>(R.id.stat_layout)!!
            if (statsBySemesters.summary.isEmpty()) {
                emptyLayout.visibility = View.VISIBLE
                statLayout.visibility = View.GONE
            } else {
                emptyLayout.visibility = View.GONE
                statLayout.visibility = View.VISIBLE
                val chart = findViewById<PieChart>(R.id.chart)!!
                // Sorted by count, largest first; sortedWith is stable, so equal counts keep their
                // incoming order.
                val byClazzSummary = statsBySemesters.summary.sortedWith(CountDescComparator())
                val schoolbookName = findViewById<TextView>(R.id.schoolbook_name)!!
                val nameCounts: MutableList<NameCount> = arrayListOf()
                nameCounts.addAll(byClazzSummary.take(4))
                // For example, counts 10, 7, 5, 3, 2, 1 keep the first four, and the remaining 2 +
                // 1 = 3 becomes one extra entry. If there are four or fewer names, nothing is
                // dropped and no extra entry is added.
                var leftCount = byClazzSummary.drop(4).sumBy { it.count }
                if (leftCount > 0) {
                    nameCounts.add(NameCount(
                            name = "其他",
                            count = leftCount
                    ))
                }
                renderChart(legend, chart, nameCounts, schoolbookName)
            }
        }
    }


    fun renderChart(
            legendLayout: LinearLayout,
            chart: PieChart,
            byClazzSummary: List<NameCount>,
            totalCountTextView: TextView
    ) {
        // Rows are recycled, so the chart and legend may still hold a previous summary and must be
        // reset before redrawing.
        chart.clear()
        legendLayout.removeAllViews()


        // Each name's colour comes from the first six hex digits of its MD5 hash
        val nameColors = byClazzSummary.map {it.name}
                .map {
                    val digest = MessageDigest.getInstance("MD5")
                    val bytes = digest.digest(it.toByteArray())
                    // BigInteger(1, ...) reads the digest as a positive number, and the 32-digit
                    // zero padding keeps leading zero bytes, so the string always has at least six
                    // characters to cut.
                    val md5 = String.format("%032x", BigInteger(1, bytes))
                    it to md5.substring(0, 6)
                }
                .map {
                    it.first to Color.parseColor("#${it.second}")
                }

        nameColors.forEach { nameColor ->
            val view = LayoutInflater.from(chart.context).inflate(R.layout.item_teacher_errorbag_legend, null)
            val imageView = view.findViewById<ImageView>(R.id.image_view)!!
            val nameView = view.findViewById<TextView>(R.id.name)!!
            imageView.setBackgroundColor(nameColor.second)

            val shape = GradientDrawable()
            shape.setColor(nameColor.second)
            // The 5dp corner radius rounds the legend swatch; this shape replaces the plain
            // background set just above.
            shape.cornerRadius = DimensionUtils.dpToPx(chart.context, 5f).toFloat()
            imageView.background = shape
            nameView.text = nameColor.first
            legendLayout.addView(view)
        }

        val totalCount = byClazzSummary.sumBy { it.count }
        val totalCountInfo = "$totalCount 题"
        totalCountTextView.text = totalCountInfo

        val entries = byClazzSummary.map {
            // Each slice is its share of the total. With the counts 10, 7, 5, 3, 3, the first
            // slice is 10/28.
            PieEntry(it.count.toFloat() / totalCount)
        }
        val pieDataSet = PieDataSet(entries, "")
        val colors = nameColors.map { it.second }
        pieDataSet.colors = colors
        pieDataSet.sliceSpace = 1f
        pieDataSet.selectionShift = 0f

        val pieData = PieData(pieDataSet)
        // A value text size of zero keeps the numbers off the slices; the total appears only in
        // the centre text.
        pieData.setValueTextSize(0f)
        chart.setDrawEntryLabels(true)
        chart.holeRadius = 50f
        chart.data = pieData

        chart.centerText = totalCountInfo
        chart.setCenterTextColor(ContextCompat.getColor(chart.context, R.color.text_body_color))
        // "28 题" has four characters and gets size 11, while "100 题" has five and gets size 10.
        chart.setCenterTextSize(when(totalCountInfo.length > 4) {
            true -> 10f
            false -> 11f
        })
        chart.setDrawCenterText(true)
        chart.transparentCircleRadius = 0f
        chart.isRotationEnabled = false
        chart.legend.isEnabled = false
        chart.description.isEnabled = false
        chart.setTouchEnabled(false)
    }

    class CountDescComparator : Comparator<NameCount> {
        /**
         * The parameters are named in swapped order, so comparing the second argument's count with
         * the first's orders by descending count.
         */
        override fun compare(b: NameCount, a: NameCount): Int = compareValues(a.count, b.count)
    }
}
