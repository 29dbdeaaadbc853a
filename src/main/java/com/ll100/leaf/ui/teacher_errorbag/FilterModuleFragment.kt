/*
 * fetchTops loads the unit modules, and FilterPageFragment then passes them, with the schoolbook's
 * coursewares, to buildItems, which builds a three-level tree. modules keeps the top rows apart
 * from items, so selectedEntities walks the whole tree even when rows are expanded.
 */
package com.ll100.leaf.ui.teacher_errorbag

import androidx.core.os.bundleOf
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.FetchUnitModulesRequest
import java.util.LinkedList

/**
 * The "同步" page of the courseware filter: the schoolbook's unit modules, their units and the
 * coursewares tagged with each unit's tags, as a tree of rows to pick one from.
 */
@Version(R.layout.fragment_teacher_filter_courseware)
class FilterModuleFragment : FilterPageFragment<UnitGroup>() {
    var unitModule: UnitGroup? = null
    var unit: Unit2? = null

    private val modules = LinkedList<ModuleItemEntity>()

    override fun onInitialize() {
        super.onInitialize()
        // as? leaves an absent selection as null, and a null selection matches no row; newInstance
        // always sets the arguments.
        unitModule = arguments!!.getSerializable("unitModule") as? UnitGroup
        unit = arguments!!.getSerializable("unit") as? Unit2
    }

    override fun fetchTops() = baseActivity().request(FetchUnitModulesRequest().apply {
        useUnitModulesPath()
        setSchoolbook(schoolbook.id)
    })

    /**
     * A courseware stands under every unit one of whose tags it carries. The rows of the selection
     * passed in start selected, matched by id.
     */
    override fun buildItems(tops: List<UnitGroup>, remoteCoursewares: List<Courseware2>) {
        // Cleared first so that a repeated build does not add the modules twice.
        modules.clear()
        for (remoteModule in tops) {
            val moduleEntity = ModuleItemEntity(remoteModule, remoteModule.id == unitModule?.id)
            for (remoteUnit in remoteModule.units) {
                val unitEntity = UnitItemEntity(remoteUnit, remoteUnit.id == unit?.id)
                // Any shared tag is enough: a unit tagged [a, b] holds a courseware tagged [b, c].
                // A courseware that matches two units appears under both as separate rows, and one
                // that matches no unit appears nowhere.
                remoteCoursewares.filter { c -> c.tagList.any { it in remoteUnit.tagList } }.forEach {
                    unitEntity.addSubItem(CoursewareItemEntity(it, it.id == courseware?.id))
                }
                moduleEntity.addSubItem(unitEntity)
            }
            modules.add(moduleEntity)
        }
        // items gets only the module rows; the deeper rows are reached through them.
        items.clear()
        items.addAll(modules)
    }

    /**
     * The selected rows in tree order (a module, its units, their coursewares), shown or collapsed.
     */
    fun selectedEntities(): LinkedList<ItemEntity> {
        val entities = LinkedList<ItemEntity>()
        for (module in modules) {
            if (module.isSelected) entities.add(module)
            // subItems can be null for a row without children, hence orEmpty.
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
            // These keys are the ones that onInitialize, here and in FilterPageFragment, reads
            // back.
            fragment.arguments = bundleOf("schoolbook" to schoolbook, "unitModule" to unitModule, "unit" to unit, "courseware" to courseware)
            return fragment
        }
    }
}
