/*
 * Shows units as titled groups whose nested lists contain the unit's media items, limited to those
 * referenced by that unit's coursewares through unitTextId and rendered by
 * StudyCoursewareAdapter2. The create factory first prunes units with no media item, then groups
 * the media items by unitId; the constructor itself filters nothing. Taps on nested rows reach
 * onClickChildItem together with the owning unit.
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
import com.ll100.leaf.model.MediaItem
import com.ll100.leaf.model.Unit2

class UnitTextGroupAdapter(private val units: List<Unit2>,
                           private val unitListHashMap: Map<Long, List<MediaItem>>,
                           val onClickChildItem: (MediaItem, Unit2) -> Unit, private val groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,
                           private val publishedHomeworkMapping: HashMap<Long, Courseware>,
                           private val userBaseActivity: AccountActivity) : RecyclerView.Adapter<UnitTextGroupAdapter.UnitTextGroupViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitTextGroupViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.teacher_courseware_unit_group, parent, false)
        return UnitTextGroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: UnitTextGroupViewHolder, position: Int) {
        // The units list is shown as given, so every entry becomes a group even if its nested list
        // ends up empty.
        val unit = units[position]
        val name = unit.name
        val unitTexts = unitListHashMap[unit.id] ?: ArrayList()
        val coursewares = groupedCoursewares[unit.id] ?: ArrayList()

        holder.title.text = name

        holder.list.layoutManager = LinearLayoutManager(userBaseActivity)

        // Example: coursewares with unitTextId values [7, 9] and media items with ids [7, 8] leave
        // only item 7 in the nested list.
        val unitTextIds = coursewares.map { it.unitTextId }
        val filteredUnitTexts = unitTexts.filter { unitTextIds.contains(it.id) }
        // A new nested adapter is created on each bind; it receives the single-courseware mapping
        // and this unit's coursewares.
        val adapter = StudyCoursewareAdapter2(filteredUnitTexts, publishedHomeworkMapping, coursewares)
        holder.list.adapter = adapter
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(studyAdapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                val item = adapter.getItem(position)!!
                onClickChildItem(item, unit)
            }
        })
    }

    override fun getItemCount(): Int {
        return units.size
    }

    inner class UnitTextGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.courseware_unit_group_title)!!
        val list: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)!!
    }

    companion object {
        /**
         * Mutates the passed units list in place, so the caller's own list is pruned as well.
         */
        fun create(units: MutableList<Unit2>, onClickChildItem: (MediaItem, Unit2) -> Unit, unitTexts: List<MediaItem>, groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,   publishedHomeworkMapping: HashMap<Long, Courseware>, userBaseActivity: AccountActivity): UnitTextGroupAdapter {

            // Drop units that have no unit text
            units.removeAll { unit -> unitTexts.none { it.unitId == unit.id } }

            // Every media item must have a non-null unitId here, or the !! throws a
            // NullPointerException; items whose unitId matches no unit are grouped but never
            // shown.
            val unitTextsByUnit = unitTexts.groupBy { it.unitId!! }
            return UnitTextGroupAdapter(units, unitTextsByUnit, onClickChildItem, groupedCoursewares, publishedHomeworkMapping, userBaseActivity)
        }
    }

}
