/*
 * Binds each Courseware in the list to one homework_item row. Each row gets the title, an icon
 * picked by courseware type, and a line joining subhead and partition, and the last row loses its
 * divider. After filling a row, the adapter passes the courseware and its icon and title views to
 * the optional onIconClick callback, so the caller can attach behaviour to those views.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware

class HomeworkItemAdapter(
    data: MutableList<Courseware>,
    private val onIconClick: ((Courseware, ImageView, TextView) -> Unit)?
) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.homework_item, data) {

    override fun convert(holder: BaseViewHolder, homework: Courseware) {
        with(holder.itemView) {
            val titleView = findViewById<TextView>(R.id.homework_item_title)!!
            titleView.setText(homework.coursewareName)
            val iconView = findViewById<ImageView>(R.id.homework_item_icon)!!
            // The first matching check wins; a courseware that matches none keeps whatever image
            // the row already had.
            when {
                homework.isSpeechText() -> iconView.setImageResource(R.drawable.homework_item_icon_speech_text)
                homework.isRepeatText() -> iconView.setImageResource(R.drawable.homework_item_icon_repeat_text)
                homework.isListenText() -> iconView.setImageResource(R.drawable.homework_item_icon_listen_text)
                homework.isTestPaper()  -> iconView.setImageResource(R.drawable.homework_item_icon_test_paper)
                homework.isReference()  -> iconView.setImageResource(R.drawable.homework_item_icon_reference)
            }

            val partitionView = findViewById<TextView>(R.id.homework_item_partition)!!
            val partitionName = homework.partitionName
            val subName = homework.coursewareSubhead
            if (partitionName.isNullOrBlank() && subName.isNullOrBlank()) {
                partitionView.visibility = View.GONE
            } else {
                // listOfNotNull drops only nulls, so subhead "Unit 1" with a null partition gives
                // "Unit 1", and both present give "Unit 1 - Part A".
                partitionView.text = listOfNotNull(subName, partitionName).joinToString(" - ")
                partitionView.visibility = View.VISIBLE
            }

            onIconClick?.invoke(
                homework,
                iconView,
                titleView
            )

            // Equality with the final element of data decides which row hides its divider.
            if (data.last() == homework) {
                findViewById<View>(R.id.divider_view)!!.visibility = View.GONE
            }
        }
    }
}
