/*
 * Shows one group row per unit, each with a nested list of that unit's texts. Each nested list is
 * a UnitTextListAdapter, which also gets the unit's coursewares and the progress map. create must
 * be used to build it. It prunes units with no texts and groups the texts by unitId. This keeps
 * the non-null lookup in onBindViewHolder from throwing. Clicks in a nested list reach
 * onClickChildItem with the text and its unit.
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
import com.ll100.leaf.model.MediaItem
import com.ll100.leaf.model.Unit2

class UnitTextGroupAdapter(
        private val units: List<Unit2>,
        private val unitListHashMap: Map<Long, List<MediaItem>>,
        val onClickChildItem: (unitText: MediaItem, unit: Unit2) -> Unit,
        private val userBaseActivity: AccountActivity,
        private val coursewaresMapping: HashMap<Long, ArrayList<Courseware2>>,
        private val statByCoursewareMapping: Map<Long, List<CoursewareProgress>>) : RecyclerView.Adapter<UnitTextGroupAdapter.UnitTextGroupViewHolder>() {

    companion object {
        fun create(
                units: MutableList<Unit2>,
                onClickChildItem: (unitText: MediaItem, unit: Unit2) -> Unit,
                unitTexts: List<MediaItem>,
                userBaseActivity: AccountActivity,
                coursewaresMapping: HashMap<Long, ArrayList<Courseware2>>,
                statByCoursewareMapping: Map<Long, List<CoursewareProgress>>): UnitTextGroupAdapter {

            // Drop units that have no unit texts
            units.removeAll { unit -> !unitTexts.any { it.unitId == unit.id } }

            // Any text with a null unitId makes this throw, even though the removeAll above never
            // matched it to a unit.
            val unitTextsByUnitMapping = unitTexts.groupBy { it.unitId!! }
            return UnitTextGroupAdapter(units, unitTextsByUnitMapping, onClickChildItem, userBaseActivity, coursewaresMapping, statByCoursewareMapping)
        }
    }

    override fun onBindViewHolder(holder: UnitTextGroupViewHolder, i: Int) {
        val unit = units[i]
        val unitName = unit.name
        // Holds only because create removed units without texts; a unit built in through the
        // constructor with no map entry would throw here.
        val unitTexts = unitListHashMap[unit.id]!!
        holder.title.text = unitName
        holder.list.layoutManager = LinearLayoutManager(userBaseActivity)
        // Null when the unit has no coursewares; the nested adapter accepts null and then shows no
        // icon and no completion state.
        val coursewares = coursewaresMapping[unit.id]
        val textAdapter = UnitTextListAdapter(unitTexts, coursewares, statByCoursewareMapping)
        holder.list.adapter = textAdapter
        // Captures this bind's unit so the callback gets the tapped text's group.
        textAdapter.setOnItemClickListener { _, _, pos ->
            onClickChildItem(textAdapter.getItem(pos)!!, unit)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): UnitTextGroupViewHolder {
        return UnitTextGroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false))
    }

    override fun getItemCount(): Int {
        return units.size
    }


    inner class UnitTextGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.courseware_unit_group_title)!!
        val list: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)!!
    }
}
