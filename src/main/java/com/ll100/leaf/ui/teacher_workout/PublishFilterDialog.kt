/*
 * Lets the user pick one module and one unit from the module list passed in the launching intent,
 * then returns both ids as an activity result. The two ids start from the intent extras and are
 * the shared state. The module picker rewrites both ids, the unit picker rewrites only the unit
 * id, and the confirm button reads them. The unit picker is rebuilt whenever the module changes,
 * so tapping the unit text opens the units of the current module.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.bigkoo.pickerview.builder.OptionsPickerBuilder as OptionPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener as OnOptionSelectedListener
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LeafActivity
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup as UnitModule
import com.xw.repo.VectorCompatTextView

@Version(R.layout.teacher_publish_filter_dialog)
class PublishFilterDialog : LeafActivity() {

    /**
     * Current choice. Each id starts from the intent and stays null until it is set from there or
     * by a picker.
     */
    var selectedUnitModuleId: Long? = null
    var selectedUnitId: Long? = null
    /**
     * Filled once in onSessionReady and read by position in the module picker, so it must be
     * filled before showModulePicker builds its options. The cast there needs the unitModules
     * extra to be an ArrayList.
     */
    val unitModules = arrayListOf<UnitModule>()

    val moduleText by bindView<VectorCompatTextView>(R.id.module_text)
    val unitText by bindView<VectorCompatTextView>(R.id.unit_text)
    val cancelButton by bindView<Button>(R.id.filter_cancel)
    val confirmButton by bindView<Button>(R.id.filter_confirm)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // A missing or null extra leaves the id null, so the confirm listener prompts for a choice.
        selectedUnitModuleId = intent.getSerializableExtra("selectedUnitModuleId") as Long?
        selectedUnitId = intent.getSerializableExtra("selectedUnitId") as Long?
        unitModules.addAll(intent.getSerializableExtra("unitModules") as ArrayList<UnitModule>)

        // Both labels are set only when the module id matches a module and the unit id matches one
        // of its units. Otherwise the texts keep whatever the layout gives them.
        val selectedModule = unitModules.firstOrNull { it.id == selectedUnitModuleId }
        val selectedUnit = selectedModule?.units?.firstOrNull { it.id == selectedUnitId }
        if (selectedModule != null && selectedUnit != null) {
            moduleText.text = selectedModule.name
            unitText.text = selectedUnit.name
        }

        // When no module matched, selectedModule is null and null units are passed, so tapping the
        // unit text asks for a module first.
        showModulePicker(selectedModule)
        showUnitPicker(selectedModule?.units)

        cancelButton.setOnClickListener { finish() }

        confirmButton.setOnClickListener {
            val moduleId = selectedUnitModuleId
            val unitId = selectedUnitId

            // If either id is missing, for example when the dialog opened without extras and
            // nothing has been picked yet, the dialog stays open.
            if (moduleId == null || unitId == null) {
                showToast("请先选择模块和单元")
                return@setOnClickListener
            }

            val data = Intent()
            data.putExtra("selectedUnitModuleId", moduleId)
            data.putExtra("selectedUnitId", unitId)
            // The caller reads both ids back from this intent under the same keys it used to
            // launch the dialog.
            setResult(PublishFilterResultCodes.resultCode, data)
            finish()
        }
    }

    fun showModulePicker(current: UnitModule?) {
        // Computed once when the picker is built. If the current module is third in the list, the
        // wheel opens at index 2; with no match it opens at 0.
        val index = unitModules.indexOfFirst { it.id == selectedUnitModuleId }
        val builder = OptionPickerBuilder(this, object : OnOptionSelectedListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                // options1 is the wheel position. It indexes unitModules directly because the
                // options are its names in the same order.
                val selectedModule = unitModules[options1]
                // null if the chosen module has no units.
                val selectedUnit = selectedModule.units.firstOrNull()
                // Switching modules resets the unit to the module's first one
                if (selectedUnitModuleId != selectedModule.id) {
                    selectedUnitModuleId = selectedModule.id
                    moduleText.text = selectedModule.name
                    selectedUnitId = selectedUnit?.id
                    unitText.text = selectedUnit?.name
                    // Rebuilding the unit picker swaps the unit text's click listener to the new
                    // module's units. Re-picking the current module skips this block, so the unit
                    // choice is kept.
                    showUnitPicker(selectedModule.units)
                }
            }
        }).apply {
            setOutSideCancelable(true)
            setCancelText("取消")
            setCancelColor(ContextCompat.getColor(this@PublishFilterDialog, R.color.teacher_theme))
            setSubmitText("确定")
            setSubmitColor(ContextCompat.getColor(this@PublishFilterDialog, R.color.red))
            setSelectOptions(if (index != -1) index else 0)
        }

        val dialog = builder.build<String>()
        val options = ArrayList(unitModules.map { it.name })
        dialog.setPicker(options, null, null)

        moduleText.setOnClickListener { dialog.show() }
    }

    fun showUnitPicker(units: List<Unit2>?) {
        // Null units means no module is known yet, so the unit text only shows a prompt.
        if (units == null) {
            unitText.setOnClickListener {
                showToast("请先选择模块")
            }
            return
        }

        // As in the module picker, the wheel opens on the current unit, or on the first one when
        // there is no match.
        val index = units.indexOfFirst { it.id == selectedUnitId }
        val builder = OptionPickerBuilder(this, object : OnOptionSelectedListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                // options1 indexes into the same list the names came from; an empty list has no unit to pick.
                val selectedUnit = units.getOrNull(options1) ?: return
                selectedUnitId = selectedUnit.id
                unitText.text = selectedUnit.name
            }
        }).apply {
            setOutSideCancelable(true)
            setCancelText("取消")
            setCancelColor(ContextCompat.getColor(this@PublishFilterDialog, R.color.teacher_theme))
            setSubmitText("确定")
            setSubmitColor(ContextCompat.getColor(this@PublishFilterDialog, R.color.red))
            setSelectOptions(if (index != -1) index else 0)
        }

        val dialog = builder.build<String>()
        val options = ArrayList(units.map { it.name })
        dialog.setPicker(options, null, null)
        // This replaces any earlier listener, so after a module switch only the picker for the new
        // units opens.
        unitText.setOnClickListener { dialog.show() }
    }
}
