/*
 * Renders a sectioned list of question categories for a filter picker. Header rows show a section
 * title. Item rows show the category name, a check mark when the category matches the preselected
 * one, and a divider. Tapping an item only hands its category to onClick; the adapter never
 * changes which row is checked.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionCategory
import org.jetbrains.anko.find
import java.util.LinkedList

class FilterCategoryAdapter(
    entities: LinkedList<ErrorbagCategoryItem>,
    private val category: QuestionCategory?,
    val onClick: (category: QuestionCategory) -> Unit
) :
    BaseSectionQuickAdapter<ErrorbagCategoryItem, BaseViewHolder>(
        R.layout.fragment_teacher_filter_category_item,
        R.layout.fragment_teacher_filter_category_header,
        entities
    )  {

    override fun convert(helper: BaseViewHolder, item: ErrorbagCategoryItem) {
        helper.itemView.run {
            find<TextView>(com.stkouyu.R.id.title).text = item.t.name
            val checkView = find<ImageView>(R.id.check)
            // Rows match the selection by id, not by object identity, so a deserialized copy still
            // gets the check mark. A null category leaves every row unchecked.
            if (category != null && category.id == item.t.id) {
                checkView.visibility = View.VISIBLE
            } else {
                checkView.visibility = View.GONE
            }

            setOnClickListener {
                onClick(item.t)
            }
            val dividerView = find<View>(R.id.divider_view)
            // The divider shows only when the next entry has the same header as this item, so the
            // last row of a group gets none. indexOf returns the first equal entry, so an item
            // equal to an earlier one is compared with the entry after that earlier one.
            val nextItem = data.getOrNull(data.indexOf(item) + 1)

            if (nextItem?.header != item.header) {
                dividerView.visibility = View.GONE
            } else {
                dividerView.visibility = View.VISIBLE
            }
        }
    }

    override fun convertHead(helper: BaseViewHolder, item: ErrorbagCategoryItem) {
        helper.itemView.run {
            find<TextView>(com.stkouyu.R.id.title).text = item.header
        }
    }
}
