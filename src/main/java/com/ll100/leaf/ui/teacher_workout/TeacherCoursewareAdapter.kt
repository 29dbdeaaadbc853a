/*
 * Binds one row per courseware in a teacher's textbook picker: the title, a published marker, a
 * check mark and, for papers, a nested list of partitions. The selection lives in the parent
 * activity's choseCoursewares list. This adapter and each partition adapter read and edit that
 * list directly, then report it through onClickChildItem. An entry with a null partition stands
 * for the whole courseware. Selecting a whole courseware first removes its partition entries, and
 * deselecting it removes every entry with its id.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.franmontiel.fullscreendialog.FullScreenDialogFragment

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * homeworks are records already published. A row counts as published when its id matches any
 * homework's coursewareId.
 */
class TeacherCoursewareAdapter(
  val schoolbook: Schoolbook, val textbook: Textbook,
  coursewares: List<Courseware>,
  private val homeworks: List<Homework>,
  val parentActivity: TextbookCoursewareActivity,
  val onClickChildItem: (choseCourseware: ArrayList<CoursewareEntry>) -> Unit
) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_item, coursewares) {

  override fun convert(holder: BaseViewHolder, courseware: Courseware) = with(holder.itemView) {
    bindItem(this, courseware)
  }

  fun bindItem(convertView: View, courseware: Courseware) {
    // 是否有创建者
    val tvCoursewareTitle = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)!!
    // A null or blank creator name shows only the courseware name, with no trailing dash.
    if (courseware.creatorName.isNullOrBlank()) {
      tvCoursewareTitle.text = courseware.name
    } else {
      tvCoursewareTitle.text = "${courseware.name} - ${courseware.creatorName}"
    }

    // 判断选中是否需要显示已发布标示
    val coursewareIds = homeworks.map { course -> course.coursewareId }
    // The id list is rebuilt on every bind, so each row's cost grows with the number of homeworks.
    val tvPublished = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)!!
    if (coursewareIds.contains(courseware.id)) {
      tvPublished.visibility = View.VISIBLE
    } else {
      tvPublished.visibility = View.GONE
    }

    // 标记课件是否已选中
    val coursewareImageView = convertView.findViewById<ImageView>(R.id.teacher_publish_select_textbook_courseware_item_checked)!!
    // Rows are recycled, so the mark is reset to unchecked before the search. Only a
    // whole-courseware entry checks it; entries that select just a partition leave it unchecked.
    coursewareImageView.setImageResource(R.drawable.select_uncheck)
    parentActivity.choseCoursewares.forEach{
      if (it.courseware.id == courseware.id && it.partition == null ) {
        coursewareImageView.setImageResource(R.drawable.select_check)
      }
    }

    // 试卷显示部件列表
    var coursewarePartitionAdapter: CoursewarePartitionAdapter2? = null
    if(courseware is Paper){
      val recyclerView =  convertView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_item_recycler)!!
      val linearLayoutManager = LinearLayoutManager(convertView.context)
      recyclerView.layoutManager = linearLayoutManager
      // The partition adapter gets the same choseCoursewares list object, so its edits and this
      // row's edits act on one shared selection.
      coursewarePartitionAdapter = CoursewarePartitionAdapter2(this,schoolbook,textbook,courseware,courseware.partitions,
        homeworks,parentActivity.choseCoursewares,onClickChildItem)
      recyclerView.adapter = coursewarePartitionAdapter
    } else {
      // Clearing the adapter keeps a recycled row from still showing the partitions of the paper
      // it showed before.
      convertView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_item_recycler)!!.adapter = null
    }

    //预览
    val tvPreview = convertView.findViewById<TextView>(R.id.teacher_preview_text)!!
    tvPreview.setOnClickListener {
      // Papers open a test-paper preview that also receives the schoolbook's subject code. Other
      // coursewares open the general courseware fragment. Each opens in a full-screen dialog with
      // its own tag.
      if (courseware is Paper) {
        val dialogBuilder = FullScreenDialogFragment.Builder(convertView.context)
        dialogBuilder.setTitle(courseware.name)
        dialogBuilder.setContent(TestPaperPreviewFragment::class.java, bundleOf("courseware" to courseware,"subjectCode" to schoolbook.subjectCode))
        dialogBuilder.build().show(parentActivity.supportFragmentManager, "TeacherTestPaperPublishPreviewDialog")
      } else {
        val dialogBuilder = FullScreenDialogFragment.Builder(convertView.context)
        dialogBuilder.setTitle(courseware.name)
        dialogBuilder.setContent(CoursewareFragment::class.java, bundleOf("courseware" to courseware))
        dialogBuilder.build().show(parentActivity.supportFragmentManager, "TeacherUnitTextPublishPreviewDialog")
      }
    }

    // 点选课件
    val titleLayout = convertView.findViewById<RelativeLayout>(R.id.title_layout)!!
    titleLayout.setOnClickListener {
      val choseCourseware = parentActivity.choseCoursewares
      for (selectCoursewareEntry in choseCourseware) {
        // The handler returns right after removing, so the loop never continues over the list it
        // has just changed.
        if (selectCoursewareEntry.courseware.id == courseware.id && selectCoursewareEntry.partition == null) {
          // Deselecting drops every entry with this id, partition entries included.
          choseCourseware.removeAll{ selectCoursewareEntry -> selectCoursewareEntry.courseware.id == courseware.id }
          coursewareImageView.setImageResource(R.drawable.select_uncheck)
          onClickChildItem(choseCourseware)
          return@setOnClickListener
        }
      }

      // 如果之前有选过这个的话需要先把之前的remove掉，并且通知部件adapter重新绑定
      choseCourseware.removeAll{ selectCoursewareEntry -> selectCoursewareEntry.courseware.id == courseware.id }
      // Partition rows are rebound so their marks reflect the entries just removed. For example,
      // entries (5, part A) and (5, part B) become a single (5, null) after a click on courseware
      // 5's title.
      coursewarePartitionAdapter?.let { it.notifyItemRangeChanged(0, it.data.size) }

      choseCourseware.add(CoursewareEntry(courseware, null, schoolbook.id, textbook.id))
      coursewareImageView.setImageResource(R.drawable.select_check)
      onClickChildItem(choseCourseware)
    }
  }
}
