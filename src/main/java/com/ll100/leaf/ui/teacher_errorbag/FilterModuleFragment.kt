package com.ll100.leaf.ui.teacher_errorbag

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.FetchUnitModulesRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.teacher_cart.CoursewareAdapter
import com.ll100.leaf.ui.teacher_cart.Selectable
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import java.util.LinkedList

/**
 * The "同步" page of the courseware filter: the schoolbook's unit modules, their units and the
 * coursewares tagged with each unit's tags, as a tree of rows to pick one from.
 */
@Version(R.layout.fragment_teacher_filter_courseware)
class FilterModuleFragment : BaseFragment() {
    val recyclerView: RecyclerView by bindView(R.id.recycler)

    lateinit var schoolbook: Schoolbook
    var unitModule: UnitGroup? = null
    var unit: Unit2? = null
    var courseware: Courseware2? = null

    // The top-level rows; the adapter's list also holds the rows of expanded modules and units.
    private val modules = LinkedList<ModuleItemEntity>()
    private val items = LinkedList<Selectable>()
    lateinit var adapter: CoursewareAdapter

    override fun onInitialize() {
        super.onInitialize()
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        unitModule = arguments!!.getSerializable("unitModule") as? UnitGroup
        unit = arguments!!.getSerializable("unit") as? Unit2
        courseware = arguments!!.getSerializable("courseware") as? Courseware2
    }

    override fun onViewReady() {
        super.onViewReady()
        recyclerView.layoutManager = LinearLayoutManager(baseActivity())
        adapter = CoursewareAdapter(items)
        recyclerView.adapter = adapter

        val modulesRequest = FetchUnitModulesRequest().apply {
            useUnitModulesPath()
            setSchoolbook(schoolbook.id)
        }
        val coursewaresRequest = CoursewareListRequest().apply {
            setPath()
            setSchoolbookId(schoolbook.id)
        }
        baseActivity().request(modulesRequest)
            .flatMap { remoteModules -> baseActivity().request(coursewaresRequest).map { remoteModules to it } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (remoteModules, remoteCoursewares) ->
                buildItems(remoteModules, remoteCoursewares)
            }, { e ->
                baseActivity().showError(e)
            })
    }

    /**
     * A courseware stands under every unit one of whose tags it carries. The rows of the selection
     * passed in start selected, matched by id.
     */
    private fun buildItems(remoteModules: List<UnitGroup>, remoteCoursewares: List<Courseware2>) {
        modules.clear()
        for (remoteModule in remoteModules) {
            val moduleEntity = ModuleItemEntity(remoteModule, remoteModule.id == unitModule?.id)
            for (remoteUnit in remoteModule.units) {
                val unitEntity = UnitItemEntity(remoteUnit, remoteUnit.id == unit?.id)
                remoteCoursewares.filter { c -> c.tagList.any { it in remoteUnit.tagList } }.forEach {
                    unitEntity.addSubItem(CoursewareItemEntity(it, it.id == courseware?.id))
                }
                moduleEntity.addSubItem(unitEntity)
            }
            modules.add(moduleEntity)
        }
        items.clear()
        items.addAll(modules)
        adapter.notifyDataSetChanged()
    }

    /**
     * The selected rows in tree order (a module, its units, their coursewares), shown or collapsed.
     */
    fun selectedEntities(): LinkedList<ItemEntity> {
        val entities = LinkedList<ItemEntity>()
        for (module in modules) {
            if (module.isSelected) entities.add(module)
            for (unitEntity in module.subItems.orEmpty()) {
                if (unitEntity.isSelected) entities.add(unitEntity)
                entities.addAll(unitEntity.subItems.orEmpty().filter { it.isSelected })
            }
        }
        return entities
    }

    companion object {
        fun newInstance(schoolbook: Schoolbook, unitModule: UnitGroup?, unit: Unit2?, courseware: Courseware2?): FilterModuleFragment {
            val fragment = FilterModuleFragment()
            fragment.arguments = bundleOf("schoolbook" to schoolbook, "unitModule" to unitModule, "unit" to unit, "courseware" to courseware)
            return fragment
        }
    }
}
