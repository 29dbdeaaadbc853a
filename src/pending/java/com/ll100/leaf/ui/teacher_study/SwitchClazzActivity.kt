/*
 * Lets the user pick one of their teacherships from a pull-to-refresh list and hands the chosen id
 * back to the calling activity. Start-up reads clazzId from the intent and triggers a first
 * refresh. Each refresh fetches the list with TeacherClazzRequest and rebuilds the adapter on the
 * main thread. The spinner stops whether the request succeeds or fails, and tapping a row sets the
 * result and finishes.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.c.BaseActivity
import com.ll100.leaf.f.a.TeacherClazzRequest
import com.ll100.leaf.f.b.Teachership

import c.k.a.LayoutId
import io.reactivex.android.schedulers.AndroidSchedulers

@LayoutId(R.layout.activity_teacher_study_switch_clazz)
class SwitchClazzActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
  companion object {
    /**
     * Passed to setResult in place of a standard result constant when a row is chosen.
     */
    val resultCode: Int = 110
  }

  val recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerview)

  val swipeRefreshLayout: SwipeRefreshLayout
    get() = findViewById(R.id.swipe_refresh_layout)

  private var clazzId: Long = 0
  private val teacherships = mutableListOf<Teachership>()

  override fun onInit(savedInstanceState: Bundle?) {
    super.onInit(savedInstanceState)

    setToolbarTitle("切换班级")

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    // Defaults to 0 when the extra is absent; here it is only handed to TeachershipAdapter.
    clazzId = intent.getLongExtra("clazzId", 0)

    swipeRefreshLayout.setOnRefreshListener(this)

    // Posting defers the spinner and the first load until the view's message queue runs them, so
    // the refresh indicator is shown.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  // 下拉更新
  override fun onRefresh() {
    val request = TeacherClazzRequest()
    request.prepare()
    // doFinally clears the spinner after both success and error. Results are observed on the main
    // thread because showTeacherships touches views.
    executeRequest(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({ showTeacherships(it) }, { this@SwitchClazzActivity.handleError(it) })
  }

  private fun showTeacherships(list: ArrayList<Teachership>) {
    teacherships.clear()
    teacherships.addAll(list)

    // A new layout manager and adapter are installed on every refresh, replacing the previous
    // list.
    recyclerView.layoutManager = LinearLayoutManager(this)
    val adapter = TeachershipAdapter(list, clazzId)
    recyclerView.adapter = adapter
    adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, postion ->
      val intent = Intent()
      // Indexes the list captured with this adapter, so the position matches the rows shown.
      intent.putExtra("teachershipId", list[postion].id)

      setResult(resultCode, intent)
      finish()
    })
  }

}
