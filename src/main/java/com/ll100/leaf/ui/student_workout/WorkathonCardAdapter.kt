/*
 * Renders each HomeworkSet as a card showing its workathon's subject, class, assigner, optional
 * remark, a nested list of homework items and a date column. For each row, convert fills the text
 * fields, builds a fresh inner HomeworkItemAdapter over the workathon's homeworks, and finally
 * sets the date block. The date block looks at the previous row, so rows published on the same
 * formatted date share one visible date. The mode string can narrow the inner list to unrevised
 * work, and clicks on inner items are sent to onClickChildItem together with the owning
 * HomeworkSet.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkSet
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.DateFormatUtils
import org.jetbrains.anko.dip
import org.joda.time.DateTime
import java.util.Locale

/**
 * The mode value "unrevised" switches the inner list to finished but unrevised papers; any other
 * value, including null, shows every homework. The context is used for colors, dip conversion and
 * the inner layout manager.
 */
class WorkathonCardAdapter(data: MutableList<HomeworkSet>, private val mode: String?, private val onClickChildItem: (HomeworkSet, Courseware) -> Unit, private val context: Context) : BaseQuickAdapter<HomeworkSet, BaseViewHolder>(R.layout.workathon_card, data) {

    private fun bindDate(viewHolder: BaseViewHolder, currentWorkathon: Workathon) {
        val itemView = viewHolder.itemView
        // If publishedAt is in another year, the year label is shown and the month label gets the
        // month name. If it is this year and in the current week of the year, the month label gets
        // the short weekday name instead. Otherwise it gets the month name.
        val currentDate = DateTime(currentWorkathon.publishedAt)
        val dateLayout = itemView.findViewById<LinearLayout>(R.id.date_layout)
        val marginLayout = itemView.findViewById<View>(R.id.divider_view)
        val paddingView = itemView.findViewById<View>(R.id.padding_view)
        val yearTextView = itemView.findViewById<TextView>(R.id.date_year_text_view)
        val monthTextView = itemView.findViewById<TextView>(R.id.date_mouth_text_view)
        val dayTextView = itemView.findViewById<TextView>(R.id.date_text_view)
        dayTextView!!.text = currentDate.dayOfMonth.toString()
        if (currentDate.year != DateTime.now().year) {
            yearTextView!!.visibility = View.VISIBLE
            yearTextView.text = currentDate.year.toString()
            monthTextView!!.text = currentDate.monthOfYear().getAsText(Locale.CHINESE)
        } else {
            yearTextView!!.visibility = View.GONE
            if (currentDate.weekOfWeekyear() == DateTime.now().weekOfWeekyear()) {
                monthTextView!!.text = currentDate.dayOfWeek().getAsShortText(Locale.CHINESE)
            } else {
                monthTextView!!.text = currentDate.monthOfYear().getAsText(Locale.CHINESE)
            }
        }
        // Later rows compare their formatted publish date with the row above it. On a match, the
        // date block becomes INVISIBLE rather than GONE, so it still takes up space and the cards
        // stay aligned, and the divider is removed. The padding view is shown only on the first
        // row.
        val position = viewHolder.layoutPosition
        if (position != 0) {
            // For any position above zero this assumes the adapter holds an item at position - 1.
            val lastWorkathon = getItem(position - 1)!!.workathon
            if (DateFormatUtils.instance.formatDate(lastWorkathon.publishedAt, DateFormatUtils.instance.datePattern) ==
                    DateFormatUtils.instance.formatDate(currentWorkathon.publishedAt, DateFormatUtils.instance.datePattern)) {
                dateLayout!!.visibility = View.INVISIBLE
                marginLayout!!.visibility = View.GONE
            } else {
                dateLayout!!.visibility = View.VISIBLE
                marginLayout!!.visibility = View.VISIBLE
            }
            paddingView!!.visibility = View.GONE
        } else {
            dateLayout!!.visibility = View.VISIBLE
            marginLayout!!.visibility = View.GONE
            paddingView!!.visibility = View.VISIBLE
        }
    }

    private fun bindRemark(viewHolder: BaseViewHolder, currentWorkathon: Workathon) {
        val remark = currentWorkathon.remark
        val remarkTextView = viewHolder.itemView.findViewById<TextView>(R.id.workathon_card_remark)
        val remarkLayout = viewHolder.itemView.findViewById<LinearLayout>(R.id.workathon_card_remark_linear)
        // Both a null remark and an empty remark hide the whole remark row; any other text is
        // shown after a fixed label prefix.
        if (remark != null && !remark.isEmpty()) {
            remarkTextView!!.text = "备注: $remark"
            remarkLayout!!.visibility = View.VISIBLE
        } else {
            remarkLayout!!.visibility = View.GONE
        }
    }

    private fun bindTitleAndSubject(viewHolder: BaseViewHolder, currentWorkathon: Workathon) {
        // Subject
        viewHolder.setText(R.id.workathon_card_subject, currentWorkathon.subjectName)
        // Clazz
        viewHolder.setText(R.id.workathon_card_title, currentWorkathon.clazz.fullname)
        // Assigner
        viewHolder.setText(R.id.workathon_card_assigner_name, currentWorkathon.assignerName)
    }

    private fun isHomeworkFinished(item: Courseware, homeworkSet: HomeworkSet): Boolean {
        // A courseware with no matching paper in the set counts as not finished.
        val paper = homeworkSet.findHomeworkPaper(item.id)
        return paper != null && paper.isFinished
    }

    private fun applyHomeworkStyle(item: Courseware, context: Context, textView: TextView, imageView: ImageView, homeworkSet: HomeworkSet) {
        if (isHomeworkFinished(item, homeworkSet)) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.student_tab_gray))
            // SRC_IN recolors the icon's opaque pixels with the tint and keeps its shape. Finished
            // items get gray text and a hint-colored icon, and open items get black text and the
            // primary color.
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.text_color_hint), PorterDuff.Mode.SRC_IN)
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.black))
            imageView.setColorFilter(ColorUtils.instance.getPrimaryColor(context), PorterDuff.Mode.SRC_IN)
        }
    }

    private fun bindHomeworkList(holder: BaseViewHolder, currentWorkathon: Workathon, homeworkSet: HomeworkSet) {
        val itemView = holder.itemView
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.workathon_card_list_view)
        val cardView = itemView.findViewById<CardView>(R.id.card_view)
        var homeworkList = currentWorkathon.homeworks
        if (mode == "unrevised") {
            // only finished papers that have not been revised yet
            homeworkList = homeworkList.filter {
                val paper = homeworkSet.findHomeworkPaper(it.id)
                paper != null && paper.isFinished && paper.revised == false
            }.toMutableList()
        }
        // homework list
        val adapter = HomeworkItemAdapter(homeworkList) { homework, imageView, textView ->
            applyHomeworkStyle(homework, context, textView, imageView, homeworkSet)
        }
        recyclerView!!.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            onClickChildItem(homeworkSet, item!!)
        }
        // card view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView!!.cardElevation = context.dip(6).toFloat()
        }
    }

    override fun convert(holder: BaseViewHolder, workathonerInfo: HomeworkSet) {
        val currentWorkathon = workathonerInfo.workathon
        bindTitleAndSubject(holder, currentWorkathon)
        bindRemark(holder, currentWorkathon)
        bindHomeworkList(holder, currentWorkathon, workathonerInfo)
        // bindDate runs last and reads the holder's layoutPosition to find the previous item.
        bindDate(holder, currentWorkathon)
    }
}
