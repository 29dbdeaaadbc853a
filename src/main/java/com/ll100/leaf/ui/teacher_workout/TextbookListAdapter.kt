/*
 * Binds each textbook to a list row that shows its name, how many chosen courseware entries belong
 * to it, and a divider. The chosen list is held by reference and counted again on every bind, so
 * changes to it show up once rows are rebound. The divider is hidden on the row whose textbook
 * equals the adapter's last item.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Textbook

class TextbookListAdapter(
    textbooks: List<Textbook>,
    private val choseCoursewares: ArrayList<CoursewareEntry>
) : BaseQuickAdapter<Textbook, BaseViewHolder>(
    R.layout.teacher_publish_textbook_list_item, textbooks
) {
    override fun convert(holder: BaseViewHolder, textbook: Textbook) {
        val itemView = holder.itemView

        itemView.apply {
            findViewById<TextView>(R.id.teacher_publish_textbook_item_title)!!.apply {
                text = textbook.name
            }

            findViewById<TextView>(R.id.teacher_publish_textbook_item_courseware_count)!!.apply {
                // Entries are matched by textbookId, so three chosen entries carrying this
                // textbook's id give 3. Having none gives 0, which hides the label.
                val count = choseCoursewares.count { it.textbookId == textbook.id }
                showSelectedCount(this, count)
            }

            findViewById<View>(R.id.divider_view)!!.apply {
                setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.border_secondary_color))
                // A row counts as last when its textbook is equal to data.last(), the adapter's
                // final item.
                if (data.last() == textbook) {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * A zero or negative count hides the label entirely instead of showing 0. A positive count
     * makes it visible and shows the number.
     */
    fun showSelectedCount(countTextView: TextView, count: Int) {
        if (count <= 0) {
            countTextView.visibility = View.GONE
        } else {
            countTextView.visibility = View.VISIBLE
            countTextView.text = "已选 ${count} 项"
        }
    }
}
