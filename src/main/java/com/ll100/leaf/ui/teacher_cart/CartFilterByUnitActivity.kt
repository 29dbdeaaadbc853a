/*
 * Lets a teacher choose a schoolbook, a unit module with one of its units, and a question category
 * as a cart filter, and returns all four on confirm. Initial selections come from the launching
 * intent and are shown by refreshLabels, while loadUnitModules fetches the modules for the current
 * schoolbook; the module and unit rows become clickable only after that fetch succeeds. Child
 * screens report back through onActivityResult: a new schoolbook clears the unit choice and
 * refetches, PublishFilterDialog returns ids that are looked up in unitModules, and the category
 * screen is recognised by its request code. The confirm button returns everything under
 * CartResultCodes.resultCode.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.metadata.Version as a_2
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LeafActivity
import com.ll100.leaf.request.UnitModuleRequest
import com.ll100.leaf.model.QuestionCategory as Category
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup as UnitModule
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import com.ll100.leaf.ui.teacher_workout.PublishFilterDialog
import com.ll100.leaf.ui.teacher_workout.PublishFilterResultCodes
import viewbinding.bindView as g
import org.jetbrains.anko.internals.AnkoInternals

@a_2(R.layout.fragment_filter_by_unit)
class CartFilterByUnitActivity : LeafActivity() {
    /**
     * Holds the modules fetched for the current schoolbook; ids returned by PublishFilterDialog
     * are resolved against this list, so an id not found here gives a null selection.
     */
    var unitModules: ArrayList<UnitModule> = ArrayList()

    lateinit var schoolbook: Schoolbook
    var selectedUnitModule: UnitModule? = null
        private set
    var selectedUnit: Unit2? = null
        private set
    var category: Category? = null
        private set

    /**
     * The only distinct request code here; the schoolbook and unit-filter screens both use 0 and
     * are told apart by result code instead.
     */
    val categoryRequestCode = 103

    val bookLayout: RelativeLayout by g(R.id.item_book)
    val textbookTextView: TextView by g(R.id.filter_schoolbook_tv)

    val unitModuleLayout: RelativeLayout by g(R.id.unit_module_layout)
    val unitLayout: RelativeLayout by g(R.id.unit_layout)
    val unitModuleTextView: TextView by g(R.id.filter_knowledge_tv)
    val unitTextView: TextView by g(R.id.filter_unit_tv)

    val categoryLayout: RelativeLayout by g(R.id.category_layout)
    val categoryTextView: TextView by g(R.id.filter_type_tv)

    override fun onInitialize(savedInstanceState: Bundle?) {
        super.onInitialize(savedInstanceState)
        setPageTitle("按单元")
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        selectedUnitModule = intent.getSerializableExtra("filterUnitModule") as? UnitModule
        selectedUnit = intent.getSerializableExtra("filterUnit") as? Unit2
        category = intent.getSerializableExtra("category") as? Category
        refreshLabels()

        loadUnitModules()

        bookLayout.setOnClickListener {
            startActivityForResult(AnkoInternals.createIntent(this, SchoolbookV3Activity::class.java, arrayOf(
                    Pair("schoolbook", schoolbook),
                    Pair("subjectId", schoolbook.subjectId)
            )), 0)
        }

        categoryLayout.setOnClickListener {
            startActivityForResult(AnkoInternals.createIntent(this, FilterCategoryActivity::class.java, arrayOf(
                    Pair("schoolbook", schoolbook),
                    Pair("category", category)
            )), categoryRequestCode)
        }

        addRightButton(title = "确认", listener = View.OnClickListener {
            var intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            intent.putExtra("unitModule", selectedUnitModule)
            intent.putExtra("unit", selectedUnit)
            intent.putExtra("category", category)
            setResult(CartResultCodes.resultCode, intent)
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data == null) return

        // A different schoolbook makes the old module and unit meaningless, so both are cleared
        // and the module list is fetched again for the new book.
        if (resultCode == Activity.RESULT_OK) {
            schoolbook = data.getSerializableExtra("schoolbook") as Schoolbook
            selectedUnitModule = null
            selectedUnit = null
            unitModuleTextView.setText("请选择")
            unitTextView.setText("请选择")
            loadUnitModules()
        }
        if (resultCode == PublishFilterResultCodes.resultCode) {
            // With -1L as the fallback, an absent id simply matches nothing in the lookups below,
            // provided no entry has id -1.
            val selectedUnitModuleId = data.getLongExtra("selectedUnitModuleId", -1L)
            val selectedUnitId = data.getLongExtra("selectedUnitId", -1L)
            selectedUnitModule = unitModules.firstOrNull { it.id == selectedUnitModuleId }
            // The unit is searched only inside the chosen module, so a null module or a unit id
            // from another module gives null.
            selectedUnit = selectedUnitModule?.units?.firstOrNull { it.id == selectedUnitId }
            // Labels are reset to the placeholder first; refreshLabels below overwrites them only
            // for non-null selections, so a failed lookup leaves the placeholder showing.
            unitModuleTextView.setText("请选择")
            unitTextView.setText("请选择")
        }

        if (requestCode == categoryRequestCode) {
            category = data.getSerializableExtra("category") as? Category
            // A result with no category shows the all-types label rather than the placeholder.
            categoryTextView.text = category?.name ?: "全部题型"
        }

        // Runs for every result, re-applying whichever selections are still set after the branches
        // above.
        refreshLabels()
    }
    fun loadUnitModules() {
        val request = UnitModuleRequest()
        request.setUnitModulesPath()
        request.setSchoolbookId(schoolbook.id)
        sendRequest(request)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ unitModules ->
                    this.unitModules.clear()
                    this.unitModules = unitModules
                    // Wiring the rows here means the unit filter cannot open before the first
                    // fetch has arrived; each later successful fetch sets the same listeners
                    // again.
                    attachClickListeners()
                }, { throwable ->
                    handleError(throwable)
                })
    }

    /**
     * Writes a label only for a non-null value and never clears one, so code that drops a
     * selection must reset its label to the placeholder itself, as onActivityResult does.
     */
    fun refreshLabels() {
        textbookTextView.text = schoolbook.fullname
        selectedUnitModule?.let {
            unitModuleTextView.text = it.name
        }
        selectedUnit?.let {
            unitTextView.text = it.name
        }
        category?.let {
            categoryTextView.text = it.name
        }
    }

    private fun attachClickListeners() {
        unitModuleLayout.setOnClickListener { openFilterDialog() }
        unitLayout.setOnClickListener { openFilterDialog() }
    }

    /**
     * Sends the full module list and the current ids, which are null when nothing is selected; the
     * dialog answers with PublishFilterResultCodes.resultCode, handled in onActivityResult.
     */
    fun openFilterDialog() {
        val pairs = arrayOf(
                Pair("unitModules", unitModules),
                Pair("selectedUnitModuleId", selectedUnitModule?.id),
                Pair("selectedUnitId", selectedUnit?.id)
        )
        startActivityForResult(AnkoInternals.createIntent(this, PublishFilterDialog::class.java, pairs), 0)
    }
}
