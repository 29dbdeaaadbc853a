/*
 * Shows one row per group of coursewares. The group's first item gives the title and the preview
 * target. The whole group goes to a nested list whose CoursewarePartitionAdapter also gets the
 * activity's choseCoursewares and the click callback, so the selection is shared through the
 * activity rather than held here.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.franmontiel.fullscreendialog.FullScreenDialogFragment

class PublishUnitTextAdapter(
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    coursewares: List<Pair<Long?, List<Courseware2>>>,
    private val homeworks: List<Courseware>,
    val parentActivity: TextbookCoursewareActivity,
    private val onClickChildItem: (coursewares: ArrayList<CoursewareEntry>) -> Unit,
) : BaseQuickAdapter<Pair<Long?, List<Courseware2>>, BaseViewHolder>(R.layout.item_publish_unit_text, coursewares) {

  override fun convert(holder: BaseViewHolder, entry: Pair<Long?, List<Courseware2>>) {
    // first() throws on an empty list, so every group must hold at least one courseware; the
    // pair's Long? key is never read.
    val textbookAnswerUnit = entry.second.first()
    val textView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)!!
    // A null or blank creator shows the bare name; name "Unit 1" with creator "Teacher A" shows
    // "Unit 1 - Teacher A".
    if (textbookAnswerUnit.creatorName.isNullOrBlank()) {
      textView.text = textbookAnswerUnit.name
    } else {
      textView.text = textbookAnswerUnit.name + " - " + textbookAnswerUnit.creatorName
    }
    helperPreviewButton(holder, textbookAnswerUnit)
    holder.itemView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_item_recycler)!!.apply {
      // The nested list gets a new layout manager and adapter on every bind, so a recycled row
      // shows the current group's items.
      layoutManager = LinearLayoutManager(holder.itemView.context)
      adapter = CoursewarePartitionAdapter(
          this@PublishUnitTextAdapter,
          schoolbook,
          textbook,
          homeworks,
          entry.second,
          parentActivity.choseCoursewares,
          onClickChildItem,
      )
    }
  }

  private fun helperPreviewButton(holder: BaseViewHolder, textbookAnswerUnit: Courseware2) {
    // The listener is replaced on each bind, so it captures the courseware of the row now shown.
    holder.itemView.findViewById<TextView>(R.id.teacher_preview_text)!!.setOnClickListener {
      val dialogBuilder = FullScreenDialogFragment.Builder(holder.itemView.context)
      dialogBuilder.setTitle(textbookAnswerUnit.name)
      dialogBuilder.setContent(CoursewareFragment::class.java, bundleOf("courseware" to textbookAnswerUnit))
      dialogBuilder.build().show(parentActivity.supportFragmentManager, "TeacherUnitTextPublishPreviewDialog")
    }
  }
}
