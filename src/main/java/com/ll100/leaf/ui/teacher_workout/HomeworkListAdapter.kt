/*
 * Binds one list row per Courseware: its title, an icon for its type, an optional subtitle line,
 * and a count badge. The adapter's constructor inputs drive the badge: each homework's stats are
 * looked up by id in homeworkStatsMapping. The workathon supplies the total for the "finished /
 * total" text. statusFilter only picks the badge colour. Rows are bound one at a time by
 * BaseQuickAdapter calling convert.
 */
package com.ll100.leaf.ui.teacher_workout

import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkStats
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.ColorUtils
import org.jetbrains.anko.find

/**
 * homeworkStatsMapping is keyed by Courseware id, and a nullable id is allowed as a key.
 * statusFilter is compared only against the literal "unconfirmed".
 */
class HomeworkListAdapter(data: List<Courseware>,
                          private val workathon: Workathon,
                          private val homeworkStatsMapping: Map<Long?, HomeworkStats>,
                          private val statusFilter: String?) :
        BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.homework_item, data) {

    /**
     * Child views are looked up on every bind rather than cached in the holder, and every field is
     * then set from the given homework.
     */
    override fun convert(holder: BaseViewHolder, homework: Courseware) {
        holder.itemView.apply {
            val context = this.context
            val homework_item_title = find<TextView>(R.id.homework_item_title)
            val divider_view = find<View>(R.id.divider_view)
            val homework_item_icon = find<ImageView>(R.id.homework_item_icon)
            val homework_item_partition = find<TextView>(R.id.homework_item_partition)
            val fragment_homework_item_count = find<TextView>(R.id.fragment_homework_item_count)
            // 标题
            homework_item_title.text = homework.coursewareName
            // 最后一项隐藏分割线
            if (homework == data.last()) divider_view.visibility = View.GONE
            // 类型图标
            if (homework.isSpeechText()) {
                homework_item_icon.setImageResource(R.drawable.homework_item_icon_speech_text)
            } else if (homework.isRepeatText()) {
                homework_item_icon.setImageResource(R.drawable.homework_item_icon_repeat_text)
            } else if (homework.isListenText()) {
                homework_item_icon.setImageResource(R.drawable.homework_item_icon_listen_text)
            } else if (homework.isTestPaper()) {
                homework_item_icon.setImageResource(R.drawable.homework_item_icon_test_paper)
            } else if (homework.isReference()) {
                homework_item_icon.setImageResource(R.drawable.homework_item_icon_reference)
            }
            // The type icon is tinted with the primary colour via SRC_IN, so only its alpha shape
            // is kept; when no type check matches, the layout's own image is tinted.
            homework_item_icon.setColorFilter(ColorUtils.getPrimaryColor(context), PorterDuff.Mode.SRC_IN)

            // 展示篇目（课件副标题 - 篇目名）
            if (homework.partitionName.isNullOrBlank() && homework.coursewareSubhead.isNullOrBlank()) {
                homework_item_partition.visibility = View.GONE
            } else {
                // listOfNotNull drops null parts only. For example, subhead "Unit 1" and partition
                // "Part A" give "Unit 1 - Part A", while a null subhead gives just "Part A".
                homework_item_partition.text = listOfNotNull(homework.coursewareSubhead, homework.partitionName).joinToString(" - ")
                homework_item_partition.visibility = View.VISIBLE
            }

            // 提交、未处理标记
            val stats = homeworkStatsMapping[homework.id]
            val view = fragment_homework_item_count
            view.visibility = View.VISIBLE
            if (stats != null) {
                // Papers finished but not yet confirmed. For example, 5 finished and 3 confirmed
                // give 2, which is shown as a badge.
                val unchecked = stats.finishedHomeworkPapersCount - stats.confirmedHomeworkPapersCount
                // 处理未处理标记
                if (unchecked != 0) {
                    // 需要处理
                    view.text = unchecked.toString()
                    view.setTextColor(ContextCompat.getColor(context, R.color.white))
                    // 未处理标记
                    view.background = if (this@HomeworkListAdapter.statusFilter != "unconfirmed") ContextCompat.getDrawable(context, R.drawable.bg_unchecked_red) else ContextCompat.getDrawable(context, R.drawable.bg_unchecked_grey)
                    view.gravity = Gravity.CENTER
                } else {
                    // 不需要处理
                    view.text = "${stats.finishedHomeworkPapersCount} / ${workathon.workathonersCount}"
                    view.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
                    view.background = null
                }
            } else {
                view.text = "0 / ${workathon.workathonersCount}"
            }
        }
    }
}
