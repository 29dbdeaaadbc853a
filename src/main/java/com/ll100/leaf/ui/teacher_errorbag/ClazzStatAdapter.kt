/*
 * Fills each class summary card with the class, subject and schoolbook names, then shows either an
 * empty placeholder or a pie chart with a legend. convert sorts the name counts from largest to
 * smallest, keeps the top four and folds the rest into one combined entry, then passes that list
 * to drawChart. drawChart gives each name a color taken from its MD5 hash. It builds the legend
 * rows and pie slices in the same list order, so each legend swatch matches its slice, and puts
 * the total count in the chart's center.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_talk.R
import com.ll100.leaf.model.ClazzSummary
import com.ll100.leaf.model.NameCount
import com.ll100.leaf.utils.DimensionUtils
import java.math.BigInteger
import java.security.MessageDigest

class ClazzStatAdapter(statByClazzes: List<ClazzSummary>) : BaseQuickAdapter<ClazzSummary, BaseViewHolder>(R.layout.item_teacher_errorbag, statByClazzes) {

    override fun convert(holder: BaseViewHolder, statByClazz: ClazzSummary) {
        holder.itemView.apply {
            val clazzName: TextView = findViewById(R.id.clazz_name)!!
            clazzName.text = statByClazz.clazz.fullname

            val subjectName: TextView = findViewById(R.id.subject_name)!!
            subjectName.text = statByClazz.schoolbook.subjectName
            val schoolbookName: TextView = findViewById(R.id.schoolbook_name)!!
            schoolbookName.text = statByClazz.schoolbook.fullname

            val legendLayout: LinearLayout = findViewById(R.id.legend)!!
            val emptyLayout: LinearLayout = findViewById(R.id.empty_layout)!!
            val statLayout: RelativeLayout = findViewById(R.id.stat_layout)!!

            // An empty summary hides the whole stat layout, so no chart or legend is drawn for
            // this card.
            if (statByClazz.summary.isEmpty()) {
                emptyLayout.visibility = View.VISIBLE
                statLayout.visibility = View.GONE
            } else {
                emptyLayout.visibility = View.GONE
                statLayout.visibility = View.VISIBLE

                val chart: PieChart = findViewById(R.id.chart)!!

                // sortedWith is stable, so names with equal counts keep their original relative
                // order.
                val byClazzSummary = statByClazz.summary.sortedWith(CountDescComparator())

                var showList = mutableListOf<NameCount>()

                // Example: counts 9,7,5,3,2,1 show 9,7,5,3 plus a combined entry of 3. With four
                // or fewer names otherList is empty, its sum is 0 and no combined entry is added.
                val showItem = byClazzSummary.take(4)
                val otherList = byClazzSummary.drop(4)

                showList.addAll(showItem)

                val otherCount = otherList.map { it.count }.sum()
                if (otherCount > 0)
                    showList.add(NameCount("其他", otherCount))

                drawChart(legendLayout, chart, showList)
            }
        }
    }

    fun drawChart(legendLayout: LinearLayout, chart: PieChart, byClazzSummary: List<NameCount>) {
        // Holders are recycled, so the chart data and legend rows from a previous item are cleared
        // before drawing.
        chart.clear()
        legendLayout.removeAllViews()

        // Each name gets a stable color taken from the first six hex digits of its MD5 hash
        val colorDict = byClazzSummary.map { it.name }.map {
            val bytes = MessageDigest.getInstance("MD5").digest(it.toByteArray())
            // BigInteger(1, …) reads the digest as positive, and %032x keeps leading zeros, so the
            // first six hex digits always form a valid RRGGBB value. Equal names always get the
            // same color.
            val md5 = String.format("%032x", BigInteger(1, bytes)).substring(0, 6)
            Pair(it, md5)
        }.map {
            Pair(it.first, Color.parseColor("#" + it.second))
        }

        colorDict.forEach { colorDictData ->

            val legendItem = LayoutInflater.from(chart.context).inflate(R.layout.item_teacher_errorbag_legend, null)

            val imageView: ImageView = legendItem.findViewById(R.id.image_view)!!
            val textView: TextView = legendItem.findViewById(R.id.name)!!

            imageView.setBackgroundColor(colorDictData.second)

            val gd = GradientDrawable()
            gd.setColor(colorDictData.second)
            gd.cornerRadius = DimensionUtils.dpToPx(chart.context, 5f).toFloat()
            // Replaces the plain background with a rounded swatch of the same color.
            imageView.background = gd

            textView.text = colorDictData.first

            legendLayout.addView(legendItem)
        }

        val totalCount = byClazzSummary.map { it.count }.sum()
        val totalCountText = "$totalCount 题"

        val entries = ArrayList<PieEntry>()
        for (data in byClazzSummary) {
            // Each slice is the count's share of the total. Example: counts 9,7,5,3,3 give a total
            // of 27, so the first slice is 9/27, about 0.333.
            entries.add(PieEntry(data.count.toFloat() / totalCount))
        }
        val pieDataSet = PieDataSet(entries, "")
        // The colors list is indexed in the same order as the entries, so slice i gets name i's
        // color.
        pieDataSet.colors = colorDict.map { it.second }
        pieDataSet.sliceSpace = 1f
        pieDataSet.selectionShift = 0f

        val pieData = PieData(pieDataSet)
        // A text size of 0 keeps the numeric values from showing on the slices.
        pieData.setValueTextSize(0f)
        chart.setDrawEntryLabels(true)
        chart.setHoleRadius(50f)
        chart.setData(pieData)

        chart.centerText = totalCountText
        chart.setCenterTextColor(ContextCompat.getColor(chart.context, R.color.text_secondary_color))
        // Three-digit totals such as "100 题" are five characters long and get the smaller size.
        // "99 题" has four characters and keeps 11.
        chart.setCenterTextSize(if (totalCountText.length > 4) 10f else 11f)
        chart.setDrawCenterText(true)

        chart.setTransparentCircleRadius(0f);
        chart.setRotationEnabled(false);

        val legend = chart.getLegend()
        legend.isEnabled = false
        val description = chart.getDescription()
        description.isEnabled = false

        chart.setTouchEnabled(false);
    }

    class CountDescComparator : Comparator<NameCount> {
        override fun compare(o1: NameCount, o2: NameCount): Int {
            // Arguments are swapped so that larger counts sort first.
            return compareValues(o2.count, o1.count)
        }
    }
}
