/*
 * Shows units as titled groups, each holding a nested vertical list of that unit's coursewares
 * rendered by StudyCoursewareAdapter. Units are filtered once at construction to those with a key
 * in the courseware map, and that filtered list drives both positions and item count. A tap on a
 * nested row is forwarded to onItemClick together with the unit that owns the row.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Unit2

class UnitGroupAdapter(private val units: List<Unit2>, private val coursewareListHashMap: Map<Long, ArrayList<Courseware2>>, private val publishedHomeworkMapping: HashMap<Long, List<Courseware>>, val onItemClick: (Courseware2, Unit2) -> Unit, private val userBaseActivity: AccountActivity) : RecyclerView.Adapter<UnitGroupAdapter.UnitGroupViewHolder>() {

    /**
     * Computed once at construction; a unit whose key maps to an empty list still passes, giving a
     * group with no rows.
     */
    private val unitsWithCoursewares = units.filter { coursewareListHashMap[it.id] != null}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitGroupViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.teacher_courseware_unit_group, parent, false)
        return UnitGroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: UnitGroupViewHolder, position: Int) {
        val unit = unitsWithCoursewares[position]

        holder.title.text = unit.name
        // A fresh layout manager and nested adapter are made on every bind, so a recycled holder
        // drops the previous unit's list.
        holder.list.layoutManager = LinearLayoutManager(userBaseActivity)

        // The fallback is not reached for filtered units, because their keys are present in the
        // map.
        val coursewares = coursewareListHashMap[unit.id] ?: ArrayList()
        val adapter = StudyCoursewareAdapter(coursewares, publishedHomeworkMapping, userBaseActivity)
        holder.list.adapter = adapter

        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(studyAdapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // The position here is the index in the nested list, not the group position from
                // the outer bind.
                val item = adapter.getItem(position)!!
                onItemClick(item, unit)
            }
        })
    }

    override fun getItemCount(): Int {
        return unitsWithCoursewares.size
    }

    inner class UnitGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.courseware_unit_group_title)!!
        val list: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)!!
    }

    companion object {
        fun create(units: List<Unit2>, groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>, publishedHomeworkMapping: HashMap<Long, List<Courseware>>, onItemClick: (Courseware2, Unit2) -> Unit, userBaseActivity: AccountActivity): UnitGroupAdapter {
            return UnitGroupAdapter(units, groupedCoursewares, publishedHomeworkMapping, onItemClick, userBaseActivity)
        }
    }

}
