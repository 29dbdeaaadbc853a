/*
 * Shows one group row per unit, each holding its own nested vertical list of that unit's
 * coursewares. The units list is filtered once, at construction, down to ids found in
 * coursewareListHashMap. Binding positions and the item count both index that filtered list. Each
 * bind builds a fresh layout manager and CoursewareAdapter, and wires its item clicks to
 * onClickChildItem together with the group's unit.
 */
package com.ll100.leaf.ui.student_taught

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Unit2

class CoursewareUnitGroupAdapter(
        private val units: List<Unit2>,
        private val coursewareListHashMap: Map<Long, ArrayList<Courseware2>>,
        val onClickChildItem: (courseware: Courseware2, unit: Unit2) -> Unit,
        private val statMapping: Map<Long, CoursewareProgress>,
        private val userBaseActivity: AccountActivity) : RecyclerView.Adapter<CoursewareUnitGroupAdapter.UnitGroupViewHolder>() {

    companion object {
        fun create(units: List<Unit2>,
                   onClickChildItem: (courseware: Courseware2, unit: Unit2) -> Unit,
                   statMapping: Map<Long, CoursewareProgress>,
                   groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,
                   userBaseActivity: AccountActivity): CoursewareUnitGroupAdapter {
            // Reorders the arguments to match the constructor, where the grouped map comes second.
            return CoursewareUnitGroupAdapter(units, groupedCoursewares, onClickChildItem, statMapping, userBaseActivity)
        }
    }

    // Only units that have coursewares are shown
    private val unitsWithCoursewares = units.filter {
        // Only a null lookup is dropped, so a unit mapped to an empty list still gets a group row
        // with an empty nested list.
        coursewareListHashMap[it.id] != null
    }

    override fun onBindViewHolder(holder: UnitGroupViewHolder, position: Int) {
        // Indexes the filtered list, not units; e.g. units [A, B, C] with no entry for B puts C at
        // position 1.
        val unit = unitsWithCoursewares[position]
        val coursewares = unit.name
        holder.title.text = coursewares
        // A recycled holder gets a new manager and adapter on every bind, so no courseware list
        // carries over from another unit.
        holder.list.layoutManager = LinearLayoutManager(userBaseActivity)
        val coursewaresWithUnit = coursewareListHashMap[unit.id] ?: arrayListOf()
        val coursewareAdapter = CoursewareAdapter(coursewaresWithUnit, statMapping)
        holder.list.adapter = coursewareAdapter
        // The lambda captures this bind's unit, so a click reports the courseware together with
        // the group it sits in.
        coursewareAdapter.setOnItemClickListener { _, _, pos ->
            onClickChildItem(coursewareAdapter.getItem(pos)!!, unit)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): UnitGroupViewHolder {
        return UnitGroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false))
    }

    override fun getItemCount(): Int {
        return unitsWithCoursewares.size
    }

    /**
     * Looks up the title and nested list once per holder; the nested list's adapter is replaced on
     * each bind.
     */
    inner class UnitGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.courseware_unit_group_title)!!
        val list: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)!!
    }
}
