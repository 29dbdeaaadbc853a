/*
 * Fills each row of a schoolbook list with the book's full name and shows the selection icon only
 * on the row whose id matches the selected book. Matching by id means a separately loaded copy of
 * the selected book still marks its row.
 */
package com.ll100.leaf.ui.common.courseware

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Schoolbook

internal class SchoolbookAdapter(schoolbooks: List<Schoolbook>, private val selectedSchoolbook: Schoolbook?) :
    BaseQuickAdapter<Schoolbook, BaseViewHolder>(
        R.layout.item_schoolbook_recycle, schoolbooks
    ) {
    override fun convert(holder: BaseViewHolder, schoolbook: Schoolbook) {
        val item = holder.itemView
        val schoolbookNameTextView = item.findViewById<TextView>(R.id.schoolbook_name_text)!!
        schoolbookNameTextView.text = schoolbook.fullname
        val schoolbookSelectIconImageView = item.findViewById<ImageView>(R.id.schoolbook_select_icon)!!
        if (selectedSchoolbook != null && selectedSchoolbook.id == schoolbook.id) {
            schoolbookSelectIconImageView.visibility = View.VISIBLE
        } else {
            schoolbookSelectIconImageView.visibility = View.GONE
        }
        val dividerView = item.findViewById<View>(R.id.divider_view)!!
        // Compares by equality against the adapter's current last item, so the divider is hidden
        // under the final row. Any earlier book equal to the last one also loses its divider.
        // convert only runs for existing items, so last() never sees an empty list here.
        if (schoolbook == data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}
