/*
 * Binds one row per unit, with the unit's name above a nested list. The nested list holds the
 * unit's coursewares from the mapping, grouped by the text they belong to. Each group is shown
 * through a PublishUnitTextAdapter, which also receives the schoolbook, textbook, homeworks, host
 * activity and selection callback. The chosen coursewares passed to this adapter are not kept or
 * forwarded.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2

class PublishUnitAdapter(units: List<Unit2>, private val schoolbook: Schoolbook, private val textbook: Textbook,
                         private val coursewareMapping: Map<Long, List<Courseware>>,
                         private val homeworks: List<Homework>, choseCoursewares: ArrayList<CoursewareEntry>,
                         private val userBaseActivity: TextbookCoursewareActivity, private val onClickChildItem: (ArrayList<CoursewareEntry>) -> Unit)
    : BaseQuickAdapter<Unit2, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_container, units) {

    override fun convert(holder: BaseViewHolder, unit: Unit2) {
        val view = holder.itemView
        val title = view.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_container_title)!!
        title.text = unit.name

        val listAdapter = view.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_container_list)!!
        // A fresh layout manager and child adapter are set on every bind, so a recycled row's
        // nested list is rebuilt for the new unit.
        listAdapter.layoutManager = LinearLayoutManager(view.context)

        // Group the unit's coursewares by the text they belong to
        val coursewares = coursewareMapping[unit.id]  ?: listOf<Courseware>()
        // groupBy keeps first-appearance order: text ids 5, 9, 5 give [(5, [first, third]), (9,
        // [second])]. A unit with no mapping entry gets an empty list.
        val groupList = coursewares.groupBy { it.unitTextId }.toList()

        listAdapter.adapter = PublishUnitTextAdapter(schoolbook, textbook, groupList, homeworks, userBaseActivity, onClickChildItem)
    }
}
