/*
 * Shows a textbook's coursewares as one flat list and marks the ones that already have an answer
 * sheet. On refresh, the answer sheets and coursewares for the current schoolbook and textbook are
 * requested. A lambda that receives both results stores them in the activity. After that succeeds,
 * bindCoursewares rebuilds the adapter and the progress counts from the stored state. initViews
 * starts the first load by showing the refresh spinner and calling onRefresh.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AnswerSheetClient
import com.ll100.leaf.client.CoursewaresRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import f.b

@c.k.a.a_2(R.layout.activity_study_courseware)
class TextbookByCoursewareActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener
{
  val recyclerView: RecyclerView by b(R.id.study_textbooks_list_recycle)

  var coursewares: ArrayList<Courseware> = ArrayList()
  // Keys are answer sheet testPaperId values, but lookups use a courseware id, so a courseware
  // counts as answered when its id equals some sheet's testPaperId.
  var answerSheetMapping: Map<Long, AnswerSheet> = HashMap()

  private fun fetchAnswerSheets(): d.a.e_2<ArrayList<AnswerSheet>> {
    val client = AnswerSheetClient()
    client.prepare()
    client.setSchoolbook(schoolbook())
    client.setIncludeAll(true)
    client.setTextbook(textbook())
    return execute(client)
  }

  private fun fetchCoursewares(): d.a.e_2<ArrayList<Courseware>> {
    val request = CoursewaresRequest()
    request.prepare()
    request.setSchoolbook(schoolbook())
    request.setTextbook(textbook())
    return execute(request)
  }

  override fun onRefresh()
  {
    // Both lists are stored inside this lambda, so bindCoursewares only reads them after both
    // requests have returned.
    d.a.e_2.a(fetchAnswerSheets(), fetchCoursewares(), d.a.p.b_2<ArrayList<AnswerSheet>, ArrayList<Courseware>, Any> { answerSheets, coursewares ->
      setAnswerSheets(answerSheets)
      this.coursewares = coursewares
      "OK"
    })
    .a(d.a.n.c.a_2.a())
    .d(d.a.p.a_2 { refreshLayout().isRefreshing = false })
    .a({ bindCoursewares() }, { e -> handleError(e) })
  }

  fun bindCoursewares() {
    // If several sheets share a testPaperId, associateBy keeps the last one; sheets on papers 5, 5
    // and 7 give a map of size 2.
    answerSheetMapping = answerSheets().associateBy { it.testPaperId }

    val adapter = CoursewareAdapter(coursewares, answerSheetMapping)
    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(this)
    adapter.a(object : c.e.a.c.a.c_2.h_2 {
      override fun a(baseAdapter: c.e.a.c.a.c_2<Any, c.e.a.c.a.e_2>, view: View, position: Int) {
        val courseware = coursewares[position]
        // The position indexes coursewares, which is the same list and order that was handed to
        // the adapter.
        startCourseware(courseware, schoolbook(), answerSheetMapping[courseware.id], null)
      }
    })

    // Pull-to-refresh is only allowed while the list is scrolled to the top
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        refreshLayout().isEnabled = !recyclerView.canScrollVertically(-1)
      }
    })

    // For example, 4 mapped answer sheets and 10 coursewares show 4 of 10.
    progressHeader().setFinishedCount(answerSheetMapping.size)
    progressHeader().setTotalCount(coursewares.size)
  }

  override fun initViews(bundle: Bundle?) {
    super.initViews(bundle)
    setThemeColor(ContextCompat.a(this, R.color.white))

    refreshLayout().setOnRefreshListener(this)
    // Posting waits until the layout can show the spinner; onRefresh is called directly because
    // setting isRefreshing in code does not notify the refresh listener.
    refreshLayout().post(Runnable { refreshLayout().isRefreshing = true; onRefresh() })
  }
}
