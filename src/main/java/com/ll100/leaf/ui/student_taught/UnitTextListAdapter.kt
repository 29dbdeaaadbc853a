/*
 * Fills one row per unit text with its name. An icon appears when any courseware linked to the
 * text is of the repeat or speech kind. A completion label depends on how many of the linked
 * coursewares have an entry in statByCoursewareMapping. The links come from matching each
 * courseware's unitTextId to the text's id.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.MediaItem

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class UnitTextListAdapter(
        unitTexts: List<MediaItem>,
        private val coursewares: ArrayList<Courseware2>?,
        private val statByCoursewareMapping: Map<Long, List<CoursewareProgress>>): BaseQuickAdapter<MediaItem, BaseViewHolder>(R.layout.study_courseware_item, unitTexts) {

    override fun convert(holder: BaseViewHolder, unitText: MediaItem) {
        holder.itemView.run {
            findViewById<TextView>(R.id.courseware_unit_text_item_name)!!.text = unitText.name
            val iconTextItem = findViewById<ImageView>(R.id.courseware_unit_text_item_icon)!!
            // Null when the unit has no courseware list at all; an empty result when none of them
            // belongs to this text.
            val textCoursewares = coursewares?.filter { it.unitTextId == unitText.id }
            // Reset first because the loop only ever sets VISIBLE, so a recycled row would
            // otherwise keep an earlier text's icon.
            iconTextItem.visibility = View.GONE
            if (textCoursewares != null){
                for (courseware in textCoursewares){
                    if (courseware.isRepeatText() || courseware.isSpeechText()){
                        iconTextItem.visibility = View.VISIBLE
                    }
                }
            }
            // Mapping null to an empty list sends texts without coursewares to the final branch,
            // hiding the completion layout.
            val coursewareIds = textCoursewares?.map { it.id } ?: emptyList()
            val coursewareLayout = findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)!!
            val itemHaveDone = findViewById<TextView>(R.id.item_have_done_text)!!
            // A text with no linked coursewares does not take
            // this branch. Example: ids [3, 5] with stats for both shows completed; stats for 3
            // only shows partly completed.
            if (coursewareIds.isNotEmpty() && statByCoursewareMapping.keys.containsAll(coursewareIds)){
                coursewareLayout.visibility = View.VISIBLE
                itemHaveDone.text = "已完成"
            } else if (coursewareIds.any { statByCoursewareMapping.keys.contains(it) }) {
                coursewareLayout.visibility = View.VISIBLE
                itemHaveDone.text = "部分完成"
            } else {
                coursewareLayout.visibility = View.GONE
            }
            // Matched against the adapter's current data list with equals, so the row holding the
            // final text hides its divider.
            findViewById<View>(R.id.divider_view)!!.apply {
                if (unitText == data.last()){
                    visibility = View.GONE
                }
            }
        }
    }


}
