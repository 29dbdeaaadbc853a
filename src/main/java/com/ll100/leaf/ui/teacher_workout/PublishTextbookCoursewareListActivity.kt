/*
 * Shows the coursewares of the current textbook alongside the class's homework list, so a teacher
 * can choose coursewares to publish. Each refresh fires the courseware request and the homework
 * request together. Both are narrowed by the shared filter, the optional unit's tag list and the
 * textbook id. Once both lists are stored, a new adapter is built on the main thread. The adapter
 * reports chosen entries back into choseCoursewares, which is seeded from the intent and handed
 * back to the caller on back press.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Unit2 as FilterUnit
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@Version(R.layout.fragment_teacher_workathon_textbook_courseware_list)
class PublishTextbookCoursewareListActivity : TextbookCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from the intent. When it is null, both requests get a null tag list.
     */
    private var filterUnit: FilterUnit? = null

    /**
     * Assigned only inside the zip in loadData, so reading either list before the first successful
     * load throws UninitializedPropertyAccessException.
     */
    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<Homework>

    override fun onRefresh() {
        loadData()
    }

    fun showCoursewareList() {
        // Stops the refresh spinner and swaps the empty container for the list.
        swipeRefreshLayout.isRefreshing = false
        val chosenCoursewareList = choseCoursewares.map { it.courseware }
        containerLayout.visibility = View.GONE
        recycleContainerView.visibility = View.VISIBLE

        // A fresh adapter is built on each load. Its callback replaces the whole chosen list and
        // refreshes the summary.
        recycler.adapter = TeacherCoursewareAdapter(schoolbook, textbook, coursewares, homeworks, this) {
            choseCoursewares = it
            updateChosenSummary(choseCoursewares)
        }
    }

    fun requestCoursewares(): Observable<ArrayList<Courseware>> {
        val request = CoursewareListRequest()
        request.setPath()
        request.setFilter(this.filter)
        request.setTagList(this.filterUnit?.tagList)
        request.setTextbookId(textbook.id)
        // Only a single batch of up to 400 entries is requested.
        request.setLimit(400)
        return request(request)
    }

    fun loadData() {
        // Both lists are loaded together; the list is shown once both have arrived
        Observable.zip(requestCoursewares(), requestHomeworks(), BiFunction<List<Courseware>, List<Homework>, String> { coursewares, homeworks ->
            this.coursewares = coursewares
            this.homeworks = homeworks
            ""

        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // observeOn moves only these callbacks to the main thread. The zipper that assigns
            // both lists runs before that switch.
            showCoursewareList()
        }, {
            // A failure in either request ends the whole load. The spinner stops and the
            // previously shown lists stay.
            swipeRefreshLayout.isRefreshing = false
            showError(it)
        })
    }

    fun requestHomeworks(): Observable<ArrayList<Homework>> {
        val request = TeacherHomeworkListRequest()
        request.setEndpoint()
        request.setClazzId(clazz.id)
        request.setFilter(this.filter)
        request.setTagList(this.filterUnit?.tagList)
        request.setTextbookId(textbook.id)
        request.setLimit(400)
        return request(request)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("选择课件")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        filterUnit = intent.getSerializableExtra("filterUnit") as? FilterUnit
        // as? falls back to an empty list, so a missing or differently typed extra starts with
        // nothing chosen.
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<CoursewareEntry> ?: arrayListOf()

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting runs the first load after the current setup, with the spinner turned on as if
        // the user had pulled to refresh.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })
        updateChosenSummary(choseCoursewares)
    }

    override fun onBackPressed() {
        val data = Intent()
        data.putExtra("choseCoursewares", choseCoursewares)

        // The selection goes back to the caller on back press under this result code, including
        // any changes made through the adapter.
        setResult(PublishCoursewareContainerActivity.choseCoursewaresResultCode, data)
        super.onBackPressed()
    }
}
