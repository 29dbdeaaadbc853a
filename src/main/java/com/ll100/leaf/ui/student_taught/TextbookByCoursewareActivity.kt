/*
 * Lists a textbook's coursewares together with each one's progress. Once the session is ready, it
 * starts a pull-to-refresh that fetches progress stats and the courseware list in parallel, stores
 * both on the activity, and then rebuilds the list and the header counts. Tapping a row opens that
 * courseware, and pull-to-refresh is enabled only while the list is scrolled to the top.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.request.CoursewareListRequest2 as CoursewareListRequest
import com.ll100.leaf.request.TextbookStatRequest
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

@app.metadata.Version(R.layout.activity_study_courseware)
class TextbookByCoursewareActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {
    var coursewares: ArrayList<Courseware> = ArrayList()
    /**
     * Progress keyed by courseware id, rebuilt from statistics each time refreshList runs.
     */
    private var answerSheetsByCoursewareId: Map<Long, CoursewareProgress> = HashMap()

    override fun onRefresh() {
        // Load answer sheets and coursewares together, then rebuild the list
        Observable.zip(
            buildAnswerSheetRequest(), buildCoursewareRequest(),
            BiFunction<ArrayList<CoursewareProgress>, ArrayList<Courseware>, Any> { answerSheets, coursewares ->
                this@TextbookByCoursewareActivity.statistics = answerSheets
                // zip emits only after both requests have each emitted, so the two fields are
                // updated together; the returned string is ignored by the subscriber.
                this@TextbookByCoursewareActivity.coursewares = coursewares
                "OK"
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { swipeRefreshLayout.setRefreshing(false) }
            .subscribe(Consumer<Any> {
                    // Runs on the main thread because of observeOn; doOnTerminate stops the
                    // spinner on success and on error alike.
                    refreshList()
                },
                Consumer<Throwable> { this@TextbookByCoursewareActivity.showError(it) })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting runs the first load on a later pass of the main thread, so the spinner is shown
        // while that load runs.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        })
    }

    fun refreshList() {
        // associateBy keeps the last entry for a repeated coursewareId, so the finished count
        // below is the number of distinct ids with a progress entry; for example, entries for ids
        // 1, 1 and 2 give a count of 2.
        answerSheetsByCoursewareId = statistics.associateBy { it.coursewareId }

        val coursewareAdapter = CoursewareListAdapter(coursewares, answerSheetsByCoursewareId)
        recyclerView.adapter = coursewareAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        coursewareAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            val courseware = coursewares.get(position)
            openCourseware(courseware)
        })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only at the top of the list, so the swipe
                // gesture is enabled only there and does not take over upward scrolls mid-list.
                swipeRefreshLayout.setEnabled(!recyclerView.canScrollVertically(-1))
            }
        })

        textbookHeaderView.setFinishedCount(answerSheetsByCoursewareId.size)
        textbookHeaderView.setTotalCount(coursewares.size)
    }

    fun buildCoursewareRequest(): Observable<ArrayList<Courseware>> {
        val request = CoursewareListRequest()
        request.setCoursewaresPath()
        request.addSchoolbookId(schoolbook3.id)
        request.setTextbookId(textbook.id)
        // Asks for at most 400 coursewares in a single request.
        request.setLimit(400)
        return request(request)
    }

    fun buildAnswerSheetRequest(): Observable<ArrayList<CoursewareProgress>> {
        val request = TextbookStatRequest()
        request.setEndpoint()
        request.setTextbookId(textbook.id)
        return request(request)
    }

    val recyclerView: RecyclerView
        get() = findViewById<RecyclerView>(R.id.study_textbooks_list_recycle)!!
}
