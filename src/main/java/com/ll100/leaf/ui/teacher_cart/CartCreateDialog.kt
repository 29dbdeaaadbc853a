/*
 * Collects a title, a sharing flag and a module and unit choice for the questions passed in
 * through the intent, then sends them in a request to create a test paper. On session start it
 * fetches the unit modules of the given schoolbook. Once they arrive, a module picker is attached
 * to the module text view. Picking a module selects that module's first unit and attaches a unit
 * picker for its units. The switch listener keeps switchChecked in step with the switch, and the
 * confirm button reads switchChecked, selectedUnitId, school and the question ids to build the
 * request; on success it posts events, clears the session's teachership infos, sets a result and
 * closes.
 */
package com.ll100.leaf.ui.teacher_cart

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.model2.QuestionInterpretation as QuestionBox
import com.ll100.leaf.model.PersonalPurchaseTracker as School
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.FetchUnitModulesRequest
import com.xw.repo.VectorCompatTextView
import org.greenrobot.eventbus.EventBus
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.dialog_cart_create)
class CartCreateDialog : AccountActivity(), CompoundButton.OnCheckedChangeListener {

    /**
     * Read from the "school" extra and may stay null; its id, or null, goes into the request.
     */
    var school: School? = null
        private set
    lateinit var schoolbook3: Schoolbook
    /**
     * Mirrors the switch through onCheckedChanged; it stays false until the user toggles the
     * switch, and it is sent as the shared flag.
     */
    var switchChecked: Boolean = false
        private set
    /**
     * Id of the module last chosen in the module picker; while it is null, the module picker opens
     * on row 0.
     */
    var selectedBookId: Long? = null
    /**
     * Set to the first unit of a newly chosen module, then overwritten by the unit picker; it is
     * sent as the error bag unit id and is still null if no module was picked.
     */
    var selectedUnitId: Long? = null
    /**
     * Replaced by the fetched list before the module picker is built from it.
     */
    var unitModules = ArrayList<UnitGroup>()
    var questionBoxes = arrayListOf<QuestionBox>()
        private set

    val titleTextView: EditText
        get() = findViewById(R.id.cart_test_paper_title)!!

    val moduleTextView: VectorCompatTextView
        get() = findViewById(R.id.cart_test_paper_title_module)!!

    val unitTextView: VectorCompatTextView
        get() = findViewById(R.id.cart_test_paper_title_unit)!!

    val cancelButton: Button
        get() = findViewById(R.id.filter_cancel)!!

    val confirmButton: Button
        get() = findViewById(R.id.filter_confirm)!!

    val switcher: SwitchCompat
        get() = findViewById(R.id.cart_test_paper_switcher)!!

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        school = intent.getSerializableExtra("school") as School?
        schoolbook3 = intent.getSerializableExtra("schoolbook") as Schoolbook
        val teachership = intent.getSerializableExtra("teachership") as Teachership
        // The extra is cast without a check; only each element's question id is read later.
        @Suppress("UNCHECKED_CAST")
        questionBoxes = intent.getSerializableExtra("questionBoxes") as ArrayList<QuestionBox>

        // The module view gets its click listener only after this request succeeds; on failure the
        // error is shown and no module picker is attached.
        request(FetchUnitModulesRequest().apply {
            useUnitModulesPath()
            setSchoolbook(schoolbook3.id)
        }).observeOn(AndroidSchedulers.mainThread())
                .map {
                    unitModules.clear()
                    unitModules = it
                }
                .subscribe({
                    showUnitModulePicker()
                }, {
                    showError(it)
                })

        switcher.setOnCheckedChangeListener(this)

        cancelButton.setOnClickListener {
            finish()
        }

        confirmButton.setOnClickListener {
            // The progress dialog opens before validation, so the empty-title branch has to
            // dismiss it itself before returning.
            showProgressDialog("正在生成试卷")
            val title = titleTextView.text
            if (title.isEmpty()) {
                dismissDialog()
                showMessage("请填写课件名称")
                return@setOnClickListener
            }
            // Only question ids are sent, in the boxes' order; for example, three boxes give three
            // ids, and duplicate ids are kept.
            val questionIds = ArrayList<Long>()
            for (item in questionBoxes) {
                questionIds.add(item.question.id)
            }

            request(TestPaperRequest().apply {
                setTestPapersPath()
                setName(titleTextView.text.toString())
                setSchoolbookId(schoolbook3.id)
                setShared(switchChecked)
                setErrorbagUnitId(selectedUnitId)
                setSchoolId(school?.id)
                addQuestionIds(questionIds)
            }).observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        dismissDialog()
                    }
                    .subscribe({
                        EventBus.getDefault().post(TestPaperCreatedEvent())
                        userSession.teachershipInfos.clear()
                        EventBus.getDefault().post(CartRefreshEvent())
                        // The result code is CartQuestionListActivity's finishRequestCode constant, not
                        // RESULT_OK, so the caller has to compare against that value.
                        setResult(CartQuestionListActivity.finishRequestCode)
                        finish()
                    }, {
                        showError(it)
                    })
        }
    }

    /**
     * Builds a single-column picker of module names; selectedIndex is the position of
     * selectedBookId in unitModules, or -1 when nothing is chosen or the id is absent, and -1
     * falls back to row 0. Each call builds a new picker and replaces the module view's click
     * listener.
     */
    fun showUnitModulePicker() {
        val selectedIndex = unitModules.indexOfFirst {
            selectedBookId != null && it.id == selectedBookId!!
        }

        val picker = OptionsPickerBuilder(this, OnOptionsSelectListener { gradeIndex, _, _, _ ->
            val gradeModule = unitModules[gradeIndex]
            // first() requires the chosen module to have at least one unit, and it runs before the
            // same-module check.
            val unitGroup = gradeModule.units.first()
            // Picking the current module again returns early, so the unit already chosen inside it
            // is kept and the unit picker is not rebuilt.
            if (selectedBookId == gradeModule.id) {
                return@OnOptionsSelectListener
            }
            selectedBookId = gradeModule.id
            moduleTextView.text = gradeModule.name

            selectedUnitId = unitGroup.id
            unitTextView.text = unitGroup.name

            showUnitPicker(gradeModule.units)
        }).apply {
            // picker texts, colors and initial selection
            setOutSideCancelable(true)
            setCancelText("取消")
            setCancelColor(ContextCompat.getColor(this@CartCreateDialog, R.color.teacher_theme))
            setSubmitText("确定")
            setSubmitColor(ContextCompat.getColor(this@CartCreateDialog, R.color.red))
            setSelectOptions(if (selectedIndex == -1) 0 else selectedIndex)
        }.build<String>()

        val options = arrayListOf<String>().apply {
            for (gradeModule in unitModules) {
                add(gradeModule.name)
            }
        }
        picker.setNPicker(options, null, null)

        moduleTextView.setOnClickListener(UnitModulePickerListener(picker))
    }

    /**
     * A null list makes a tap on the unit view show a prompt to pick a module first. Otherwise a
     * picker of unit names is built and opens on the row of selectedUnitId, which is row 0 right
     * after a new module pick because selectedUnitId was just set to that module's first unit.
     */
    fun showUnitPicker(unitGroups: List<Unit2>?) {
        if (unitGroups == null) {
            unitTextView.setOnClickListener {
                showMessage("请先选择模块")
            }
            return
        }

        val selectedIndex = unitGroups.indexOfFirst {
            selectedUnitId != null && it.id == selectedUnitId!!
        }

        val picker = OptionsPickerBuilder(this, OnOptionsSelectListener { unitIndex, _, _, _ ->
            val unit = unitGroups[unitIndex]
            // Only the unit changes here; selectedBookId keeps its value.
            selectedUnitId = unit.id
            unitTextView.text = unit.name
        }).apply {
            // picker texts, colors and initial selection
            setOutSideCancelable(true)
            setCancelText("取消")
            setCancelColor(ContextCompat.getColor(this@CartCreateDialog, R.color.teacher_theme))
            setSubmitText("确定")
            setSubmitColor(ContextCompat.getColor(this@CartCreateDialog, R.color.red))
            setSelectOptions(if (selectedIndex == -1) 0 else selectedIndex)
        }.build<String>()

        val options = arrayListOf<String>().apply {
            for (unit in unitGroups) {
                add(unit.name)
            }
        }
        picker.setNPicker(options, null, null)

        unitTextView.setOnClickListener(UnitPickerListener(picker))
    }

    /**
     * Called on every toggle of the switcher, which registered this activity as its listener in
     * onSessionReady.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        switchChecked = isChecked
    }

    /**
     * Holds the picker built for the current module list; each tap shows that same picker without
     * rebuilding it.
     */
    private class UnitModulePickerListener(val picker: OptionsPickerView<String>) : View.OnClickListener {
        override fun onClick(v: View?) {
            picker.show()
        }
    }

    private class UnitPickerListener(val picker: OptionsPickerView<String>) : View.OnClickListener {
        override fun onClick(v: View?) {
            picker.show()
        }
    }
}
