/*
 * Lets the user pick a unit module and then a unit inside it, and returns both ids to the caller
 * as an activity result. initialize reads the current ids and the module list from the launching
 * intent, and fills both labels when the ids match a module and one of its units. It then builds
 * one picker over the modules and one over the selected module's units. Choosing a different
 * module resets the unit to that module's first unit and rebuilds the unit picker, so the two ids
 * stay consistent. Confirm returns the ids with UnitModuleFragment.filterResultCode, and cancel
 * closes with no result.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.core.content.ContextCompat

import c.k.a.a_2
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.ll100.bang_talk.R
import com.ll100.leaf.common.ErrorHandler
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitModule
import com.xw.repo.VectorCompatTextView
import kotterknife.bindView

@a_2(R.layout.teacher_publish_filter_dialog)
class PublishFilterDialog : ErrorHandler() {

    val moduleText by bindView<VectorCompatTextView>(R.id.module_text)
    val unitText by bindView<VectorCompatTextView>(R.id.unit_text)
    val cancelButton by bindView<Button>(R.id.filter_cancel)
    val confirmButton by bindView<Button>(R.id.filter_confirm)

    /**
     * Current choices: seeded from the intent extras, overwritten by the picker callbacks and read
     * by the confirm button.
     */
    var selectedUnitModuleId: Long? = null
    var selectedUnitId: Long? = null
    var unitModules = arrayListOf<UnitModule>()
    override fun initialize(savedInstanceState: Bundle?) {
        super.initialize(savedInstanceState)
        // A missing extra gives -1L. If no module has that id, selectedModule is null and the unit
        // picker gets null.
        selectedUnitModuleId = intent.getLongExtra("selectedUnitModuleId", -1L)
        selectedUnitId = intent.getLongExtra("selectedUnitId", -1L)
        // The cast expects the caller to have put an ArrayList<UnitModule> under this key.
        unitModules.addAll(intent.getSerializableExtra("unitModules") as ArrayList<UnitModule>)
        val selectedModule = unitModules.firstOrNull { it.id == selectedUnitModuleId }
        val selectedUnit = selectedModule?.units?.firstOrNull { it.id == selectedUnitId }
        // The labels are filled only when both lookups succeed, so a stale unit id leaves both
        // labels untouched.
        if (selectedModule != null && selectedUnit != null) {
            moduleText.text = selectedModule.name
            unitText.text = selectedUnit.name
        }
        showModulePicker(selectedModule)
        showUnitPicker(selectedModule?.units)
        cancelButton.setOnClickListener { finish() }
        confirmButton.setOnClickListener {
            if (selectedUnitModuleId != null && selectedUnitId != null) {
                val intent = Intent()
                intent.putExtra("selectedUnitModuleId", selectedUnitModuleId!!)
                intent.putExtra("selectedUnitId", selectedUnitId!!)
                setResult(UnitModuleFragment.filterResultCode, intent)
                finish()
            } else {
                showMessage("")
            }
        }
    }

    /**
     * With null units, clicking the unit label only shows a message. Otherwise the picker lists
     * unit names in list order, so option1 is an index into units.
     */
    fun showUnitPicker(units: List<Unit2>?) {
        if (units == null) {
            unitText.setOnClickListener {
                showMessage("")
            }
            return
        }
        // The picker starts on the selected unit's index, or on 0 when it is not found. For
        // example, unit ids [5, 9] with selectedUnitId 9 give 1.
        val initialSelection = units.indexOfFirst { it.id == selectedUnitId }.takeIf { it != -1 } ?: 0
        val optionDialog = OptionsPickerBuilder(this, OnOptionsSelectListener { option1, option2, option3, v ->
            val unit = units[option1]
            selectedUnitId = unit.id
            unitText.text = unit.name
        })
            .a(true)
            .a("")
            .a(ContextCompat.getColor(this, R.color.teacher_theme))
            .b("")
            .c(ContextCompat.getColor(this, R.color.red))
            .b(initialSelection)
            .build()
        optionDialog.a(units.map { unit -> unit.name }, null, null)
        // Each call replaces the label's click listener, so after a module change only the newest
        // unit picker is attached.
        unitText.setOnClickListener { optionDialog.j() }
    }

    fun showModulePicker(
        current: UnitModule?
    ) {
        val initialSelection = unitModules.indexOfFirst { it.id == selectedUnitModuleId }.takeIf { it != -1 } ?: 0
        val optionDialog = OptionsPickerBuilder(this, OnOptionsSelectListener { gradeNum, option2, option3, v ->
            val unitModule = unitModules[gradeNum]
            val defaultUnit = unitModule.units!!.first()
            // Picking the module that is already selected changes nothing, so the chosen unit is
            // kept.
            if (selectedUnitModuleId != unitModule.id) {
                selectedUnitModuleId = unitModule.id
                moduleText.text = unitModule.name
                selectedUnitId = defaultUnit.id
                unitText.text = defaultUnit.name
                showUnitPicker(unitModule.units)
            }
        })
            .a(true)
            .a("")
            .a(ContextCompat.getColor(this, R.color.teacher_theme))
            .b("")
            .c(ContextCompat.getColor(this, R.color.red))
            .b(initialSelection)
            .build()
        optionDialog.a(unitModules.map { unitModule -> unitModule.name }, null, null)
        moduleText.setOnClickListener { optionDialog.j() }
    }
}
