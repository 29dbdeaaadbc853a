package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.data.model.FilterUnit
import com.ll100.leaf.data.model.Homework
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import reactive.core.EventStream
import reactive.core.android.schedulers.UiSchedulers
import reactive.core.functions.Combiner

@Version(R.layout.fragment_teacher_workathon_textbook_courseware_list)
class PublishTextbookCoursewareListActivity : TextbookCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {

    private var filterUnit: FilterUnit? = null

    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<Homework>

    /**
     * Pull-to-refresh reloads both lists with the current filter and unit tags.
     */
    override fun onRefresh() {
        loadData()
    }

    fun showCoursewareList() {
        swipeRefreshLayout.isRefreshing = false
        // This value is computed but not passed on.
        val chosenCoursewareList = choseCoursewares.map { it.courseware }
        containerLayout.visibility = View.GONE
        recycleContainerView.visibility = View.VISIBLE

        // The adapter gets the current choices through this and reports the new selection through
        // the callback, which replaces the stored list and updates the summary.
        recycler.adapter = TeacherCoursewareAdapter(schoolbook, textbook, coursewares, homeworks, this) {
            choseCoursewares = it
            updateChosenSummary(choseCoursewares)
        }
    }

    fun requestCoursewares(): EventStream<ArrayList<Courseware>> {
        val http = CoursewareListRequest()
        http.setPath()
        http.filter = this.filter
        // A null filterUnit sends no tag list, so the request is not narrowed by unit.
        http.tagList = this.filterUnit?.tagList
        http.textbookId = textbook.id
        http.limit = 400
        return request(http)
    }

    fun loadData() {
        // Both lists are loaded together; the list is shown once both have arrived
        EventStream.zip(requestCoursewares(), requestHomeworks(), Combiner<List<Courseware>, List<Homework>, String> { coursewares, homeworks ->
            this.coursewares = coursewares
            this.homeworks = homeworks
            ""

        }).observeOn(UiSchedulers.mainThread()).subscribe({
            // The lateinit lists are assigned before this runs, so the adapter never reads them
            // uninitialised.
            showCoursewareList()
        }, {
            showError(it)
        })
    }

    fun requestHomeworks(): EventStream<ArrayList<Homework>> {
        val http = TeacherHomeworkListRequest()
        http.setEndpoint()
        http.clazzId = clazz.id
        http.filter = this.filter
        http.tagList = this.filterUnit?.tagList
        http.textbookId = textbook.id
        http.limit = 400
        return request(http)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        toolbarTitle = "选择课件"
        statusBarColor = ContextCompat.getColor(this, R.color.white)

        filterUnit = intent.getSerializableExtra("filterUnit") as? FilterUnit
        // Earlier choices come from the caller so the selection survives reopening; absent means
        // an empty list.
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<CoursewareEntry> ?: arrayListOf()

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the refresh until the layout is attached so the spinner appears.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })
        updateChosenSummary(choseCoursewares)
    }

    override fun onBackPressed() {
        val data = Intent()
        // Back always returns the current choices as the result, so leaving this screen never
        // discards them.
        data.putExtra("choseCoursewares", choseCoursewares)

        setResult(PublishCoursewareContainerActivity.resultCode, data)
        super.onBackPressed()
    }
}
