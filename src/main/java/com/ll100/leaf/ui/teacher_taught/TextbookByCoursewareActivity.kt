/*
 * Lists the current textbook's coursewares and marks which ones the teacher has already assigned
 * to the current class. onRefresh combines the courseware list request with the class's homework
 * list request and stores both results. bindTextbookGroups then groups the homeworks by courseware
 * and builds the adapter. Tapping a row opens that courseware with its homeworks, and the header
 * shows the courseware count. Session start triggers the first refresh, and pulling down repeats
 * it.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import viewbinding.bindView

@Version(R.layout.activity_teacher_study_courseware)
class TextbookByCoursewareActivity: StudyActivity(), SwipeRefreshLayout.OnRefreshListener  {
  val recyclerView by bindView<RecyclerView>(R.id.study_textbooks_list_recycle)

  var coursewares: ArrayList<Courseware> = arrayListOf()
  var publishedHomeworks: ArrayList<Homework> = arrayListOf()

  override fun onSessionReady(sessionData: Bundle?) {
    super.onSessionReady(sessionData)
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    swipeRefreshLayout.setOnRefreshListener(this)
    // Deferred until the layout is attached so the spinner shows, then loads directly because
    // setting isRefreshing does not call the listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
    val request = CoursewareListRequest()
    request.setPath()
    request.setTextbookId(textbook.id)
    request.setLimit(400)
    return this.request(request)
  }

  fun fetchPublishedHomeworks(): Observable<ArrayList<Homework>> {
    val request = TeacherHomeworkListRequest()
    request.setEndpoint()
    request.setClazzId(clazz.id)
    request.setTextbookId(textbook.id)
    request.setLimit(400)
    return this.request(request)
  }

  override fun onRefresh() {
    // zip waits for one result from each request. If either fails, the combiner never runs, both
    // fields keep their old lists and the error reaches showError. The returned "OK" only signals
    // completion.
    Observable.zip(fetchCoursewares(), fetchPublishedHomeworks(), BiFunction<ArrayList<Courseware>, ArrayList<Homework>, String> { coursewares, publishedHomeworks ->
      this.coursewares = coursewares
      this.publishedHomeworks = publishedHomeworks
        "OK"
    }).observeOn(AndroidSchedulers.mainThread())
        .doFinally {
          swipeRefreshLayout.isRefreshing = false
        }
        .subscribe({
          bindTextbookGroups()
        }, { e ->
          showError(e)
        })
  }

  fun bindTextbookGroups() {
    // Drops homeworks whose courseware isn't in the loaded list. For example, coursewares 7 and 8
    // with homeworks on 7, 7 and 9 keep only the two on 7.
    val publishedHomeworks = publishedHomeworks.filter { homework ->
      coursewares.map { it.id }.contains(homework.coursewareId)
    }

    // Groups the kept homeworks by coursewareId. The example above gives {7: [both homeworks]},
    // and courseware 8 gets no entry.
    val publishedHomeworkMapping = mutableMapOf<Long, ArrayList<Homework>>()
    publishedHomeworks.forEach { homework ->
      val coursewareId = homework.coursewareId
      val homeworksOfCourseware = publishedHomeworkMapping[coursewareId] ?: arrayListOf()
      homeworksOfCourseware.add(homework)
      publishedHomeworkMapping[coursewareId] = homeworksOfCourseware
    }

    val adapter = CoursewareAdapter(coursewares, publishedHomeworkMapping)

    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Pull-to-refresh only while the list is scrolled to the top
        val canScrollUp = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = !canScrollUp
      }
    })

    adapter.setOnItemClickListener { baseAdapter, view, position ->
      val courseware = coursewares[position]
      // position indexes coursewares, the same list the adapter was built from. A courseware with
      // no homeworks gets an empty list instead of null.
      val homeworks = publishedHomeworkMapping[courseware.id] ?: arrayListOf()
      openCourseware(textbook, courseware, schoolbook, homeworks)
    }

    // Counts every loaded courseware, assigned or not.
    textbookHeaderView.showTotalCount(coursewares.size)
  }
}
