/*
 * Lets the teacher pick one of their teacherships and returns the chosen id to the calling screen.
 * When the session is ready, onSessionReady reads the current clazzId and starts onRefresh, which
 * loads the teacherships and passes them to renderTeacherships. Pulling down repeats the load.
 * Tapping a row puts the chosen id in the result and closes the activity.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Teaching
import com.ll100.leaf.request.TeachershipInfoRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_teacher_study_switch_clazz)
class SwitchClazzActivity: AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

  val recyclerView by bindView<RecyclerView>(R.id.recyclerview)
  val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

  private var teachershipInfos: MutableList<Teaching> = mutableListOf()
  private var clazzId = 0L

  companion object {
    var requestCode = 110
    /**
     * A getter, so it always equals requestCode: 110 unless requestCode is reassigned.
     */
    val resultCode: Int get() = requestCode
  }

  private fun renderTeacherships(teachershipInfos: ArrayList<Teaching>) {
    // The field copy is cleared before refilling so repeated refreshes don't stack duplicates.
    this.teachershipInfos.clear()
    this.teachershipInfos.addAll(teachershipInfos)
    recyclerView.layoutManager = LinearLayoutManager(this)
    val adapter = ClazzSwitchAdapter(teachershipInfos, clazzId)
    recyclerView.adapter = adapter
    adapter.setOnItemClickListener { baseAdapter, view, position ->
      val resultIntent = Intent()
      // position indexes the list passed in, which matches the field copy in order and contents.
      resultIntent.putExtra("teachershipId", teachershipInfos[position].teachership.id)
      setResult(resultCode, resultIntent)
      finish()
    }
  }

  override fun onRefresh() {
    val request = TeachershipInfoRequest()
    request.setTeachershipInfosPath()
    this.request(request)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnTerminate {
          // doOnTerminate runs on both success and error, so the spinner stops either way.
          swipeRefreshLayout.isRefreshing = false
        }.subscribe({
          renderTeacherships(it)
        }, {
          showError(it)
        })
  }

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(sessionData: Bundle?) {
    super.onSessionReady(sessionData)
    setToolbarTitle("切换班级")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    // Falls back to 0 when the caller passes no clazzId; the value goes to the adapter on every
    // render.
    clazzId = intent.getLongExtra("clazzId", 0)
    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting defers the first load until the layout is attached so the spinner shows. onRefresh
    // is called directly because setting isRefreshing in code does not fire the listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

}
