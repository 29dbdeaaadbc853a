/*
 * Lets a teacher pick a schoolbook, then a module and a unit within it, and lists that unit's
 * public textbooks grouped by teacher grouping. Tapping a textbook opens a publish screen chosen
 * by the textbook's lookupBy. Control runs from onInitialize to onRefresh and loadUnitModules.
 * That step restores the module and unit from the saved ids, rebuilds the pickers and calls
 * updateSelectionLabels, which in turn calls loadTextbookGroups. Every picker choice goes back
 * through updateSelectionLabels, so each selection change refetches the textbook list. The
 * choseCoursewares list is shared with the adapter and with the publish screens' arguments.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.model.CoursewareEntry as ChoseCourseware
import com.ll100.leaf.model.Student as Clazz
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.FetchUnitModulesRequest
import com.ll100.leaf.request.TextbookListRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.internals.AnkoInternals
import viewbinding.bindView
import java.io.Serializable

@Version(R.layout.fragment_teacher_workathon_unit_module_list)
class WorkoutTextbookFragment : BaseFragment(),
  WorkathonsSelectListener, SwipeRefreshLayout.OnRefreshListener {
  lateinit var clazz: Clazz
  lateinit var schoolbookV3: Schoolbook
  /**
   * Assigned only when loadUnitModules succeeds; showUnitModulePicker reads it, so the picker
   * can't be built before that first load.
   */
  lateinit var unitModules: List<UnitGroup>
  /**
   * Replaced on every successful loadTextbookGroups; onSelected needs at least one such load to
   * have finished.
   */
  lateinit var recyclerAdapterContainer: UnitGroupAdapter
  /**
   * These ids outlive each reload, and the module and unit objects are looked up again from them;
   * -1 matches nothing and forces both selections to null.
   */
  var selectedUnitModuleId: Long? = null
  var selectedUnitId: Long? = null
  var subjectId: Long = 0
    private set
  /**
   * onSelected refills this instance in place rather than reassigning it, so the adapter built
   * from it keeps the same list.
   */
  var choseCoursewares: ArrayList<ChoseCourseware> = arrayListOf()
    private set
  var selectedModule: UnitGroup? = null
  var selectedUnit: Unit2? = null
  val filterModuleTextView by bindView<TextView>(R.id.filter_module)
  val filterUnitTextView by bindView<TextView>(R.id.filter_unit)
  val schoolbookSelectSection by bindView<RelativeLayout>(R.id.schoolbook_select_section)
  val moduleSelectSection by bindView<RelativeLayout>(R.id.module_select_section)
  val unitSelectSection by bindView<RelativeLayout>(R.id.unit_select_section)
  val schoolbookNameTextView by bindView<TextView>(R.id.schoolbook_name_text)
  val recyclerView by bindView<RecyclerView>(R.id.swipe_recycler)
  val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_container)

  /**
   * Every publish screen gets the same argument set. They are started on the activity, so their
   * results go to the activity, not to this fragment's onActivityResult.
   */
  private fun startPublishActivity(textbook: Textbook) {
    val arguments = arrayOf("clazz" to clazz,
      "schoolbook" to schoolbookV3,
      "filterModule" to selectedModule,
      "filterUnit" to selectedUnit,
      "textbook" to textbook,
      "unitModules" to unitModules,
      "choseCoursewares" to choseCoursewares,
      "filter" to "public")

    // Any lookupBy other than the three listed values, including null, falls back to the
    // courseware list screen.
    when {
      textbook.lookupBy == "unit_text" -> {
        getBaseActivity().startActivityForResult(AnkoInternals.createIntent(getBaseActivity(), PublishTextbookUnitTextActivity::class.java, arguments), 0)
      }
      textbook.lookupBy == "unit" -> {
        getBaseActivity().startActivityForResult(AnkoInternals.createIntent(getBaseActivity(), PublishTextbookUnitActivity::class.java, arguments), 0)
      }
      textbook.lookupBy == "grouping" -> {
        getBaseActivity().startActivityForResult(AnkoInternals.createIntent(getBaseActivity(), PublishTextbookGroupingActivity::class.java, arguments), 0)
      }
      else -> {
        getBaseActivity().startActivityForResult(AnkoInternals.createIntent(getBaseActivity(), PublishTextbookCoursewareListActivity::class.java, arguments), 0)
      }
    }
  }

  /**
   * Shows a placeholder label when no module or unit is selected.
   */
  private fun updateSelectionLabels() {
    filterModuleTextView.text = selectedModule?.name ?: "作业的模块"
    filterUnitTextView.text = selectedUnit?.name ?: "作业的单元"

    loadTextbookGroups()
  }

  override fun onRefresh() {
    loadUnitModules()
  }

  /**
   * Builds the module picker and binds it to the module section, so it opens on tap rather than
   * right away. If the saved id is not found, for example -1 after a schoolbook change,
   * indexOfFirst returns -1 and the wheel starts at 0.
   */
  fun showUnitModulePicker() {
    val initialIndex = unitModules.indexOfFirst { it.id == selectedUnitModuleId }

    val pvOptions = OptionsPickerBuilder(getBaseActivity(), object : OnOptionsSelectListener {
      override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
        val selectedModule = unitModules[options1]
        // A module with no units leaves both the unit id and the selected unit null.
        val firstUnit = selectedModule.units.firstOrNull()

        // Picking the module that is already selected changes nothing, so the current unit stays
        // chosen.
        if (this@WorkoutTextbookFragment.selectedModule != selectedModule) {
          selectedUnitModuleId = selectedModule.id
          selectedUnitId = firstUnit?.id
          this@WorkoutTextbookFragment.selectedModule = selectedModule
          this@WorkoutTextbookFragment.selectedUnit = this@WorkoutTextbookFragment.selectedModule?.units?.firstOrNull()

          updateSelectionLabels()

          // The unit picker is rebuilt for the new module's units and rebound, replacing the one
          // for the previous module.
          showUnitPicker(selectedModule.units)
        }
      }
    }).apply {
      setOutSideCancelable(true)
      setCancelText("取消")
      setCancelColor(ContextCompat.getColor(getBaseActivity(), R.color.teacher_theme))
      setSubmitText("确定")
      setSubmitColor(ContextCompat.getColor(getBaseActivity(), R.color.red))
      setSelectOptions(if (initialIndex != -1) initialIndex else 0)
    }.build<String>()

    // Only the first wheel is filled; the other two levels stay empty.
    pvOptions.setNPicker(this.unitModules.map { x: UnitGroup -> x.name }, null, null)

    moduleSelectSection.setOnClickListener(UnitDialogClickListener(pvOptions))
  }

  fun showUnitPicker(units: List<Unit2>) {
    val initialIndex = units.indexOfFirst { it.id == selectedUnitId }

    val pvOptions = OptionsPickerBuilder(getBaseActivity(), object : OnOptionsSelectListener {
      override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
        // If the module has no units, the wheel is empty and the choice is ignored.
        val selectedUnit = units.getOrNull(options1) ?: return
        selectedUnitId = selectedUnit.id
        this@WorkoutTextbookFragment.selectedUnit = selectedUnit
        updateSelectionLabels()
      }
    }).apply {
      setOutSideCancelable(true)
      setCancelText("取消")
      setCancelColor(ContextCompat.getColor(getBaseActivity(), R.color.teacher_theme))
      setSubmitText("确定")
      setSubmitColor(ContextCompat.getColor(getBaseActivity(), R.color.red))
      setSelectOptions(if (initialIndex != -1) initialIndex else 0)
    }.build<String>()

    pvOptions.setNPicker(units.map { x: Unit2 -> x.name }, null, null)

    unitSelectSection.setOnClickListener(ModuleDialogClickListener(pvOptions))
  }

  /**
   * Fetches public textbooks of the "unit" faction for the current schoolbook, with tags from
   * selectedUnit. Both outcomes stop the refresh spinner, and errors are shown through the
   * activity.
   */
  fun loadTextbookGroups() {
    getBaseActivity().request(TextbookListRequest().apply {
      useTextbooksPath()
      setSchoolbookId(schoolbookV3.id)
      setFilter("public")
      addFactions(listOf("unit"))
      addCoursewareTags(selectedUnit)
    }).observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer<ArrayList<Textbook>> { textbooks ->
          swipeRefreshLayout.isRefreshing = false

          // Textbooks with no teacherGrouping share one fallback key. For example, groupings "A",
          // "A" and null give two groups: "A" with two textbooks and the fallback group with one.
          val groups = textbooks.groupBy { it.teacherGrouping ?: "拓展" }
          recyclerAdapterContainer = UnitGroupAdapter(groups, choseCoursewares) { selectedTextbook: Textbook ->
            startPublishActivity(selectedTextbook)
          }
          recyclerView.adapter = recyclerAdapterContainer
        }, Consumer<Throwable> { error -> swipeRefreshLayout.isRefreshing = false; getBaseActivity().showError(error) })
  }

  /**
   * Copies the incoming items into the shared list, then redraws so the adapter shows the new
   * choices.
   */
  override fun onSelected(choseCoursewares: ArrayList<ChoseCourseware>) {
    this.choseCoursewares.clear()
    this.choseCoursewares.addAll(choseCoursewares)
    recyclerAdapterContainer.notifyDataSetChanged()
  }

  /**
   * Reloads the module list for the current schoolbook. On success, the selection is restored from
   * the saved ids; a module id that is not found nulls both the module and the unit. The spinner
   * is stopped here only on error; on success, loadTextbookGroups stops it.
   */
  fun loadUnitModules() {
    getBaseActivity().request(FetchUnitModulesRequest().apply {
      useUnitModulesPath()
      setSchoolbook(schoolbookV3.id)
    }).observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer<ArrayList<UnitGroup>> { list ->
          unitModules = list

          selectedModule = unitModules.firstOrNull { it.id == selectedUnitModuleId }
          selectedUnit = selectedModule?.units?.firstOrNull { it.id == selectedUnitId }

          updateSelectionLabels()

          showUnitModulePicker()
          // The unit picker is rebound only when a module matched. After a schoolbook change, the
          // unit section therefore stays without a listener until a module is picked.
          selectedModule?.let { showUnitPicker(it.units) }

        }, Consumer<Throwable> { error -> swipeRefreshLayout.isRefreshing = false; getBaseActivity().showError(error) })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only the schoolbook picker started from this fragment delivers its result here.
    if (resultCode == Activity.RESULT_OK) {
      schoolbookV3 = data!!.getSerializableExtra("schoolbook") as Schoolbook
      schoolbookNameTextView.text = schoolbookV3.fullname

      // A different schoolbook was picked, so the previous module and unit no longer apply
      selectedUnitModuleId = -1
      selectedUnitId = -1
      // Unbinds the old module's unit picker so it can't be opened while the new schoolbook's
      // modules load.
      unitSelectSection.setOnClickListener(null)
      loadUnitModules()
    }
  }

  override fun onInitialize() {
    // Keys must match those written by newInstance. Bundle.getLong returns 0 for an absent or null
    // entry, so a null id passed to newInstance arrives as 0.
    arguments!!.let {
      clazz = it.getSerializable("clazz") as Clazz
      schoolbookV3 = it.getSerializable("schoolbook") as Schoolbook
      subjectId = it.getLong("subjectId", 0)
      selectedUnitModuleId = it.getLong("selectedUnitModuleId")
      selectedUnitId = it.getLong("selectedUnitId")
      choseCoursewares = it.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>
    }

    recyclerView.layoutManager = LinearLayoutManager(activity)
    // Pull-to-refresh is disabled; the layout serves only as a loading spinner turned on and off
    // in code.
    swipeRefreshLayout.isEnabled = false
    swipeRefreshLayout.setOnRefreshListener(this@WorkoutTextbookFragment)

    schoolbookSelectSection.setOnClickListener {
      val arguments = arrayOf("schoolbook" to schoolbookV3, "subjectId" to this.subjectId)
      // Started through the fragment itself so the chosen schoolbook comes back to this fragment's
      // onActivityResult.
      this@WorkoutTextbookFragment.startActivityForResult(AnkoInternals.createIntent(getBaseActivity(), SchoolbookV3Activity::class.java, arguments), 0)
    }

    schoolbookNameTextView.text = schoolbookV3.fullname

    // Posting defers the first load until the layout has run, so the spinner can be drawn before
    // the request starts.
    swipeRefreshLayout.post(object : Runnable {
      override fun run() {
        swipeRefreshLayout.isRefreshing = true
        onRefresh()
      }
    })
  }

  companion object {
    var pageSize = 100

    /**
     * The list is cast to Serializable to be stored in the bundle; a list type that is not
     * Serializable throws ClassCastException here.
     */
    fun newInstance(clazz: Clazz, schoolbook: Schoolbook, selectedUnitModuleId: Long?, selectedUnitId: Long?, choseCoursewares: List<ChoseCourseware>, subjectId: Long): WorkoutTextbookFragment {
      return WorkoutTextbookFragment().apply {
        arguments = bundleOf("clazz" to clazz,
          "schoolbook" to schoolbook,
          "selectedUnitModuleId" to selectedUnitModuleId,
          "selectedUnitId" to selectedUnitId,
          "choseCoursewares" to (choseCoursewares as Serializable),
          "subjectId" to subjectId)
      }
    }
  }

  /**
   * Both listener classes do the same thing: show the picker they were given on each tap.
   */
  private class UnitDialogClickListener (private val dialog: OptionsPickerView<String>): View.OnClickListener {
    override fun onClick(v: View) {
      dialog.show()
    }

  }

  private class ModuleDialogClickListener (private val dialog: OptionsPickerView<String>): View.OnClickListener {
    override fun onClick(v: View) {
      dialog.show()
    }

  }

}
