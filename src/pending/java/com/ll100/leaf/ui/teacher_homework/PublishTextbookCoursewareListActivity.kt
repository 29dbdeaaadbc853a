/*
 * Lists the coursewares of the chosen textbook, filtered by a unit's tags, together with the
 * course's homeworks, and lets the user change the set of chosen coursewares. On start and on each
 * pull-to-refresh, both list requests are combined with zip, so the list is built only after both
 * have emitted. The results are stored and a TextbookCoursewareAdapter is built on the main
 * thread. The adapter's callback replaces chosedCoursewares and redraws the selection. Pressing
 * back returns that set to the caller.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import c.k.a.a_2
import com.ll100.bang_talk.R
import com.ll100.leaf.api.request.CoursewaresRequest
import com.ll100.leaf.api.request.HomeworksRequest
import com.ll100.leaf.api.model.ChoseCourseware
import com.ll100.leaf.api.model.Courseware
import com.ll100.leaf.api.model.Homework
import com.ll100.leaf.api.model.TextbookUnit
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

@a_2(R.layout.fragment_teacher_workathon_textbook_courseware_list)
class PublishTextbookCoursewareListActivity : SelectCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null when no unit was passed, in which case both requests receive null tags.
     */
    private var filterUnit: TextbookUnit? = null
    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<Homework>

    override fun initialize(savedInstanceState: Bundle?) {
        super.initialize(savedInstanceState)
        setToolbarTitle("")
        setToolbarColor(ContextCompat.getColor(this, R.color.white))
        filterUnit = intent.getSerializableExtra("filterUnit") as? TextbookUnit
        // Falls back to an empty list when the extra is missing or is not an ArrayList.
        chosedCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<ChoseCourseware> ?: ArrayList()

        refreshLayout.setOnRefreshListener(this)
        // Posted to the view's message queue, so the spinner and the first load start after
        // initialize returns.
        refreshLayout.post {
            refreshLayout.setRefreshing(true)
            onRefresh()
        }
        showChosedCoursewares(chosedCoursewares)
    }

    /**
     * Back returns the current selection as a result before closing, so choices made here reach
     * the caller.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("choseCoursewares", chosedCoursewares)
        setResult(PublishCoursewareContainerActivity.coursewareResultCode, intent)
        super.onBackPressed()
    }

    fun loadCoursewaresAndHomeworks() {
        Observable.zip(
            buildCoursewaresRequest(),
            buildHomeworksRequest(),
            BiFunction<ArrayList<Courseware>, ArrayList<Homework>, String> { courseware, homeworks ->
                this.coursewares = courseware
                // The lists are stored as a side effect; the returned string is ignored by the
                // subscriber.
                this.homeworks = homeworks
                ""
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Any> {
                showCoursewares()
            }, Consumer<Throwable> {
                handleError(it)
            })
    }

    /**
     * Runs only after the zip function has set both lateinit lists; reading them earlier would
     * throw.
     */
    fun showCoursewares() {
        refreshLayout.setRefreshing(false)
        val chosedCoursewareList = chosedCoursewares.map { it.courseware }
        emptyHint.visibility = View.GONE
        listContainer.visibility = View.VISIBLE
        // The adapter reports the whole new selection, which replaces the stored list rather than
        // being merged into it.
        coursewareRecycler.adapter = TextbookCoursewareAdapter(chosedSchoolbook, chosedTextbook, coursewares, homeworks, this) {
            chosedCoursewares = it
            showChosedCoursewares(chosedCoursewares)
        }
    }

    override fun onRefresh() {
        loadCoursewaresAndHomeworks()
    }


    // build list request
    fun buildCoursewaresRequest(): Observable<ArrayList<Courseware>> {
        val listRequest = CoursewaresRequest()
        listRequest.prepare()
        // The same installed, tags and textbook filters are used for homeworks, so both lists
        // cover the same scope.
        listRequest.installed(isInstalledChosedCoursewares)
        listRequest.tags(filterUnit?.tagList)
        listRequest.textbook(chosedTextbook.id)
        // Only one page of up to 400 items is requested, and no further pages are fetched here.
        listRequest.perPage(400)
        return sendRequest(listRequest)
    }

    fun buildHomeworksRequest(): Observable<ArrayList<Homework>> {
        val listRequest = HomeworksRequest()
        listRequest.prepare()
        // Homeworks are additionally limited to the chosen course.
        listRequest.course(chosedCourse.id)
        listRequest.installed(isInstalledChosedCoursewares)
        listRequest.tags(filterUnit?.tagList)
        listRequest.textbook(chosedTextbook.id)
        listRequest.perPage(400)
        return sendRequest(listRequest)
    }

}
