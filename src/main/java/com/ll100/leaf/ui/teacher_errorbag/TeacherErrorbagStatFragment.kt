/*
 * Shows a teacher's class question statistics as a paged, pull-to-refresh list, filtered by module
 * and unit or by textbook and courseware, and also by time, wrong percent, category and sort
 * order. reload posts a refresh to the swipe layout. onRefresh fetches the first page through
 * fetchPages, swaps the contents of pages and records, then loads the picker data for the current
 * mode. loadNextPage appends later pages, using the last page's rowId as the cursor. Picker
 * choices, the sort dialog and results from FilterMainActivity update the fragment's state and
 * call reload. records is the same list the adapter was built with, and parent must be assigned
 * through newInstance before the view is ready.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.model.ClazzSummary
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.RowData
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.FetchUnitModulesRequest
import com.ll100.leaf.request.QuestionStatRecordsRequest
import com.ll100.leaf.request.TextbookListRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_workout.StudentWorkoutConstants
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewbinding.bindView
import java.util.LinkedList
import org.jetbrains.anko.intentFor
import app.metadata.Version

/**
 * Implements both the swipe-refresh and load-more listeners, so the first page and later pages
 * arrive through two separate request paths that share disposable.
 */
@Version(R.layout.fragment_statistic_clazz)
class TeacherErrorbagStatFragment: BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)

    val sortLayout: LinearLayout by bindView(R.id.sort_layout)

    val sortTextView: TextView by bindView(R.id.sort_text)

    val filterLayout: LinearLayout by bindView(R.id.filter_layout)

    val moduleLayout: RelativeLayout by bindView(R.id.module_layout)

    val moduleText: TextView by bindView(R.id.module_text)

    val unitLayout: RelativeLayout by bindView(R.id.unit_layout)

    val unitText: TextView by bindView(R.id.unit_text)

    val dividerView: View by bindView(R.id.divider_view)

    /**
     * These are the current picker selections, sent as filters by fetchPages; onRefresh clears all
     * four when the schoolbook changes.
     */
    var selectedUnit: Unit2? = null
    var selectedTextbook: Textbook? = null
    var selectedCourseware: Courseware2? = null

    /**
     * This holds the last schoolbook taken from parent; onRefresh compares it with
     * parent.filterSchoolbook to detect a change.
     */
    var clazz: Schoolbook?=null
    var category: QuestionCategory? = null
    /**
     * Assigned in onRefresh just before fetchPages reads it, so fetchPages must not run before the
     * first onRefresh.
     */
    lateinit var statByClazz: ClazzSummary
    /**
     * Tracks only the list request, either a first page or a next page; the picker lookups are not
     * stored here, so cancelPendingRequest does not stop them.
     */
    private var disposable: Disposable? = null
    lateinit var parent: TeacherErrorbagActivity

    lateinit var recycleAdapter: ErrorbagStatisticAdapter
    /**
     * Assigned by loadUnitModules just before showModulePicker reads it.
     */
    lateinit var unitModules: List<UnitGroup>
    var selectedModule: UnitGroup?=null
    /**
     * The first element of each pair is the key passed to setSort, and the second is the label
     * shown in the dialog and sortTextView; the dialog's item index maps directly into this list.
     */
    val sortOptions = listOf(Pair("created_at", "按时间排序"), Pair("clazz_wrong_percent", "按班级错率排序"))
    /**
     * Default filter values, replaced by the extras returned from FilterMainActivity in
     * onActivityResult.
     */
    var timeFilter = "90"
    var wrongPercentFilter = "20"
    var sortBy = "created_at"
    var textbooks: List<Textbook> = listOf()
    var coursewares: List<Courseware2> = listOf()
    /**
     * When true, the two header slots show the module and unit pickers and loadUnitModules runs;
     * when false they show the textbook and courseware pickers and loadTextbooks runs.
     */
    var moduleMode = true

    /**
     * records is passed to the adapter constructor in onViewReady, while pages keeps each fetched
     * page so the last page's rowId can serve as the next cursor.
     */
    var records = LinkedList<QuestionStatistic>()
    var pages = LinkedList<RowData<QuestionStatistic>>()

    /**
     * Shows each selected name or a placeholder label for the active mode, then reloads so the
     * list matches the new filters; every picker choice goes through here.
     */
    private fun updateTitles() {
        if(moduleMode){
            moduleText.text = selectedModule?.name?:"模块"
            unitText.text = selectedUnit?.name?:"单元"
            reload()
        } else{
            moduleText.text = selectedTextbook?.name?:"教科书"
            unitText.text = selectedCourseware?.name?:"课件"
        }
        reload()
    }

    private fun cancelPendingRequest() {
        disposable?.let { if (!it.isDisposed) it.dispose() }
    }

    /**
     * When clean is true, the adapter's data is replaced; otherwise a non-empty page is appended.
     * For example, with a page size of 20, a page of 20 rows calls loadMoreComplete so another
     * page may be requested, while a page of 7 rows calls loadMoreEnd.
     */
    private fun renderPage(clean: Boolean, data: RowData<QuestionStatistic>) {
        if(clean) {
            recycleAdapter.setNewData(data.data)
        } else if (data.data.isNotEmpty()) {
            recycleAdapter.addData(data.data)
        }

        // A page shorter than the page size means there is nothing more to load
        if (data.data.size < StudentWorkoutConstants.getPageSize()) {
            recycleAdapter.loadMoreEnd(clean)
        } else {
            recycleAdapter.loadMoreComplete()
        }
    }

    /**
     * With no pages yet the cursor is null, which starts from the beginning. An empty reply ends
     * loading. On failure, loadMoreFail lets the adapter offer another attempt.
     */
    private fun loadNextPage() {
        cancelPendingRequest()
        val from = pages.lastOrNull()?.rowId
        disposable = fetchPages(from)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                if (data.data.size == 0) {
                    recycleAdapter.loadMoreEnd()
                } else {
                    pages.add(data)
                    records.addAll(data.data)
                    renderPage(false, data)
                }
            }, { e ->
                recycleAdapter.loadMoreFail()
                baseActivity().showError(e)
            })
    }

    /**
     * Load-more is disabled for the duration of the refresh, so a scroll-triggered next page
     * cannot interleave with the first page.
     */
    override fun onRefresh() {
        cancelPendingRequest()
        recycleAdapter.setEnableLoadMore(false)
        // Selections belong to the previous schoolbook, so they are dropped. updateTitles also
        // calls reload, which posts a further refresh once this one's request is replaced.
        if(clazz!=parent.filterSchoolbook) {
            clazz = parent.filterSchoolbook
            selectedUnit = null
            selectedCourseware = null
            selectedTextbook = null
            selectedModule = null
            updateTitles()
        }
        statByClazz = parent.statByClazz
        disposable = fetchPages()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({data ->
                    pages.clear()
                    records.clear()
                    pages.add(data)
                    records.addAll(data.data)

                    recycleAdapter.setEnableLoadMore(true)
                    // After each successful refresh, the picker data is fetched again for the
                    // current clazz, which rebinds the header click listeners.
                    baseActivity().runOnUiThread {
                        swipeRefreshLayout.isRefreshing = false
                        recycleAdapter.setEnableLoadMore(true)
                        recycleAdapter.notifyDataSetChanged()
                        if(moduleMode){
                            loadUnitModules()
                        }else{
                            loadTextbooks()
                        }
                    }

                    // Replaces the adapter's data with the first page and sets its load-more state
                    // from the page length.
                    renderPage(true, data)

                    // The empty view is attached only when the first page has no rows.
                    if(records.isEmpty()) {
                        val view = baseActivity().layoutInflater.inflate(R.layout.errorbag_teacher_empty_view, recyclerView.parent as ViewGroup, false)
                        recycleAdapter.setEmptyView(view)
                    }
                }, {e ->
                    swipeRefreshLayout.isRefreshing = false
                    recycleAdapter.setEnableLoadMore(true)
                    baseActivity().showError(e)
                })
    }

    /**
     * With an empty list this returns before touching unitLayout, so any previously bound picker
     * stays. Otherwise a one-column picker is built, preselected on the current courseware or on
     * row 0, and it only opens when unitLayout is tapped.
     */
    fun showCoursewarePicker(coursewares: List<Courseware2>) {
        if (coursewares.isEmpty()) return
        val selectedIndex = coursewares.indexOfFirst { it.id == selectedCourseware?.id }
        val pvOptions = OptionsPickerBuilder(baseActivity(), OnOptionsSelectListener { options1, option2, options3, v ->
            selectedCourseware = coursewares[options1]
            updateTitles()
        })
        pvOptions.setOutSideCancelable(true)
        pvOptions.setCancelText("取消")
        pvOptions.setCancelColor(ContextCompat.getColor(baseActivity(), R.color.teacher_theme))
        pvOptions.setSubmitText("确定")
        pvOptions.setSubmitColor(ContextCompat.getColor(baseActivity(), R.color.red))
        pvOptions.setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
        val dialog = pvOptions.build<String>()
        dialog.setPicker(coursewares.map { it.name }, null, null)
        unitLayout.setOnClickListener {
            dialog.show()
        }
    }
    /**
     * Picking the module that is already selected does nothing. A different module clears the
     * unit, reloads, and rebinds the unit picker to that module's units.
     */
    fun showModulePicker() {
        val selectedIndex = unitModules.indexOfFirst { it.id == selectedModule?.id }
        val pvOptions = OptionsPickerBuilder(baseActivity(), OnOptionsSelectListener { options1, option2, options3, v ->
            val module = unitModules[options1]
            if (selectedModule != module) {
                selectedModule = module
                selectedUnit = null
                updateTitles()
                showUnitPicker(module.units)
            }
        })
        pvOptions.setOutSideCancelable(true)
        pvOptions.setCancelText("取消")
        pvOptions.setCancelColor(ContextCompat.getColor(baseActivity(), R.color.teacher_theme))
        pvOptions.setSubmitText("确定")
        pvOptions.setSubmitColor(ContextCompat.getColor(baseActivity(), R.color.red))
        pvOptions.setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
        val dialog = pvOptions.build<String>()
        dialog.setPicker(unitModules.map { it.name }, null, null)
        moduleLayout.setOnClickListener {
            dialog.show()
        }
    }

    /**
     * In textbook mode this picker is bound to moduleLayout, the first header slot. A new textbook
     * clears the courseware, requests up to 400 coursewares for it, keeps the full reply in
     * coursewares, and builds the courseware picker only from entries whose textbookId matches.
     */
    fun showTextbookPicker() {
        val selectedIndex = textbooks.indexOfFirst { it.id == selectedTextbook?.id }
        val pvOptions = OptionsPickerBuilder(baseActivity(), OnOptionsSelectListener { options1, option2, options3, v ->
            val textbook = textbooks[options1]
            if (selectedTextbook != textbook) {
                selectedTextbook = textbook
                selectedCourseware = null
                updateTitles()
                val request = CoursewareListRequest().apply {
                    setPath()
                    setTextbookId(selectedTextbook!!.id)
                    setLimit(400)
                }
                baseActivity().request(request)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ remoteCoursewares ->
                        coursewares = remoteCoursewares
                        val filteredCoursewares = remoteCoursewares.filter { it.textbookId == selectedTextbook!!.id }
                        showCoursewarePicker(filteredCoursewares)
                    }, {
                   })
            }
        })
        pvOptions.setOutSideCancelable(true)
        pvOptions.setCancelText("取消")
        pvOptions.setCancelColor(ContextCompat.getColor(baseActivity(), R.color.teacher_theme))
        pvOptions.setSubmitText("确定")
        pvOptions.setSubmitColor(ContextCompat.getColor(baseActivity(), R.color.red))
        pvOptions.setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
        val dialog = pvOptions.build<String>()
        dialog.setPicker(textbooks.map { it.name }, null, null)
        moduleLayout.setOnClickListener {
            dialog.show()
        }
    }

    /**
     * getOrNull covers an index outside the list, for example when units is empty; in that case
     * the selection stays unchanged and nothing reloads.
     */
    fun showUnitPicker(units: List<Unit2>) {
        val selectedIndex = units.indexOfFirst { it.id == selectedUnit?.id }
        val pvOptions = OptionsPickerBuilder(baseActivity(), OnOptionsSelectListener { options1, option2, options3, v ->
            selectedUnit = units.getOrNull(options1) ?: return@OnOptionsSelectListener
            updateTitles()
        })
        pvOptions.setOutSideCancelable(true)
        pvOptions.setCancelText("取消")
        pvOptions.setCancelColor(ContextCompat.getColor(baseActivity(), R.color.teacher_theme))
        pvOptions.setSubmitText("确定")
        pvOptions.setSubmitColor(ContextCompat.getColor(baseActivity(), R.color.red))
        pvOptions.setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
        val dialog = pvOptions.build<String>()
        dialog.setPicker(units.map { it.name }, null, null)
        unitLayout.setOnClickListener {
            dialog.show()
        }
    }

    /**
     * Builds the request from all current filter state. from is null for the first page; for later
     * pages it carries the rowId cursor passed to setBeforeRowId.
     */
    fun fetchPages(from: String? = null): Observable<RowData<QuestionStatistic>> {
        return baseActivity().request(
                QuestionStatRecordsRequest().apply {
                    prepare()
                    setStatByClazz(this@TeacherErrorbagStatFragment.statByClazz)
                    filterBySchoolbook(this@TeacherErrorbagStatFragment.clazz)
                    filterByTags(selectedModule, selectedUnit)
                    // The page size is StudentWorkoutConstants.getPageSize(). renderPage compares against
                    // the same value to decide whether more pages exist.
                    setLimit(StudentWorkoutConstants.getPageSize())
                    filterByCourseware(selectedTextbook, selectedCourseware)
                    setSinceNumDaysAgo(timeFilter)
                    setClazzWrongPercentGteq(wrongPercentFilter)
                    filterByQuestionCategory(category)
                    setSort(sortBy)
                    setBeforeRowId(from)
                })
    }

    /**
     * Requires clazz to be non-null; it is set in onRefresh from parent.filterSchoolbook.
     */
    fun loadTextbooks() {
        val textbookScopeRequest = TextbookListRequest().apply {
            useTextbooksPath()
            setSchoolbookId(clazz!!.id)
        }
        baseActivity().request(textbookScopeRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ remoteTextbooks ->
                    textbooks = remoteTextbooks
                    showTextbookPicker()
                }, { e ->
                    baseActivity().showError(e)
                })
    }

    /**
     * Same precondition as loadTextbooks: clazz must already be set by onRefresh.
     */
    fun loadUnitModules() {
        val unitModulesRequest = FetchUnitModulesRequest().apply {
            useUnitModulesPath()
            setSchoolbook(clazz!!.id)
        }
        baseActivity().request(unitModulesRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ remoteUnitModules ->
                    unitModules = remoteUnitModules
                    showModulePicker()
                }, { e ->
                    baseActivity().showError(e)
                })
    }

    /**
     * Posting runs the refresh on the next pass of the view's message queue, so the spinner is
     * turned on before the request starts.
     */
    fun reload() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onLoadMoreRequested() {
        loadNextPage()
    }

    /**
     * Only RESULT_OK is handled. Missing extras become an empty string or a null category. No
     * reload happens when all three values match; for example, time "90", wrongPercent "20" and an
     * unchanged category cause no request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            val time:String = data?.getStringExtra("time")?:""
            val wrongPercent: String = data?.getStringExtra("wrongPercent")?:""
            val selectedCategory = data?.getSerializableExtra("category") as? QuestionCategory
            if(selectedCategory != category || time != timeFilter || wrongPercent != wrongPercentFilter) {
                timeFilter = time
                wrongPercentFilter = wrongPercent
                category = selectedCategory
                reload()
            }
        }
    }
    /**
     * The adapter must exist before updateTitles and reload run, because renderPage and onRefresh
     * use recycleAdapter.
     */
    override fun onViewReady() {
        super.onViewReady()
        recyclerView.layoutManager = LinearLayoutManager(baseActivity())
        recycleAdapter = ErrorbagStatisticAdapter(records, baseActivity())
        recycleAdapter.setLoadMoreView(LoadMoreView())

        recycleAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = recycleAdapter

        // The current schoolbook and filter values are passed as extras, and the reply comes back
        // to onActivityResult under request code 0.
        filterLayout.setOnClickListener {
            startActivityForResult(baseActivity().intentFor<FilterMainActivity>(
                "schoolbook" to clazz, "category" to category, "time" to timeFilter, "wrongPercent" to wrongPercentFilter), 0)
        }
        // The chosen index selects both the sort key and the label, and then the list is reloaded.
        sortLayout.setOnClickListener {
            AlertDialog.Builder(baseActivity())
                .setTitle("请选择排序(降序)")
                .setItems(sortOptions.map { it.second }.toTypedArray()) { dialog, which ->
                    sortBy = sortOptions[which].first
                    sortTextView.text = sortOptions[which].second
                    reload()
                }.show()
        }

        // Pull-to-refresh is enabled only when the list cannot scroll further up; the divider
        // shows whenever it can.
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
                dividerView.visibility = if (recyclerView.canScrollVertically(-1)) View.VISIBLE else View.INVISIBLE
            }
        })
        swipeRefreshLayout.setOnRefreshListener(this)
        // updateTitles already calls reload, so this second call posts another refresh after it.
        updateTitles()
        reload()
    }

    companion object {
        /**
         * parent must be set through this factory before onViewReady runs, since onRefresh reads
         * parent.filterSchoolbook and parent.statByClazz.
         */
        fun newInstance(teacherErrorbagActivity: TeacherErrorbagActivity, moduleMode:Boolean): TeacherErrorbagStatFragment {
            val fragment = TeacherErrorbagStatFragment()
            fragment.parent = teacherErrorbagActivity
            fragment.moduleMode = moduleMode
            return fragment
        }
    }
}
