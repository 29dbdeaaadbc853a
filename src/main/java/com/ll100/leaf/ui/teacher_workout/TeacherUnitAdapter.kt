/*
 * Lists a textbook's units, each row with its title and a nested courseware list looked up by the
 * unit's id. Every bind creates a new layout manager and a new TeacherCoursewareAdapter. Selection
 * marks therefore come from the activity's shared choseCoursewares list, not from any state this
 * adapter keeps.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2 as TextbookUnit

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TeacherUnitAdapter(
  private val units: List<TextbookUnit>,
  private val schoolbook: Schoolbook, private val textbook: Textbook,
  private val coursewareMapping: Map<Long, List<Courseware>>,
  private val theOtherCoursewares: List<Courseware>,
  private val homeworks: List<Homework>,
  choseCoursewares: ArrayList<CoursewareEntry>,
  private val userBaseActivity: TextbookCoursewareActivity,
  private val onClickChildItem : (choseCoursewares:ArrayList<CoursewareEntry>) -> Unit)
  : BaseQuickAdapter<TextbookUnit, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_container, units)  {
  override fun convert(holder: BaseViewHolder, unit: TextbookUnit) = with(holder.itemView) {
    bindUnit(this, unit)
  }

  fun bindUnit(convertView: View, unit: TextbookUnit) {
    // 显示标题
    val tvUnitTitle = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_container_title)!!
    tvUnitTitle.text = unit.name

    // 显示课件列表
    val coursewareRecyclerView = convertView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_container_list)!!
    val linearLayoutManager = LinearLayoutManager(convertView.context)
    coursewareRecyclerView.layoutManager = linearLayoutManager

    // 获取单个单元所有课件
    val coursewares = coursewareMapping[unit.id] ?: ArrayList()
    // 单元列表中的单元显示该单元课件，否则显示其他课件
    if (units.contains(unit)) {
      // A unit id missing from coursewareMapping gives an empty list, so that unit shows with no
      // coursewares beneath it.
      coursewareRecyclerView.adapter = TeacherCoursewareAdapter(schoolbook, textbook, coursewares, homeworks,userBaseActivity,onClickChildItem)
    } else {
      // Any row whose unit is not in the constructor's units list, judged by the equality that
      // contains uses, shows theOtherCoursewares instead.
      coursewareRecyclerView.adapter = TeacherCoursewareAdapter(schoolbook, textbook, theOtherCoursewares, homeworks,userBaseActivity,onClickChildItem)
    }
  }
}
