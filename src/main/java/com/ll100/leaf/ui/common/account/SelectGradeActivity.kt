/*
 * Lists grades and saves the one the user taps as their primary grade. onSessionReady starts the
 * first refresh, which takes the grade list from the user session; pulling down reloads it. A tap
 * sends the grade's code in a ProfileRequest, and the returned account replaces the session's
 * before the screen is left.
 */
package com.ll100.leaf.ui.common.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.Grade2
import com.ll100.leaf.ui.teacher_workout.SkipLastDividerDecoration
import com.ll100.leaf.request.ProfileRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_select_province)
class SelectGradeActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    @SuppressLint("CheckResult")
    private fun updateUserGrade(grade: Grade2) {
        showProgressDialog("正在更新用户信息")
        val request = ProfileRequest()
        request.setProfilePath()
        // Only the grade's code goes into the request, not the whole object.
        request.setPrimaryGradeCode(grade.code)

        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { dismissDialog() }
            .subscribe({
                // The progress dialog shown above is dismissed by doAfterTerminate whether this
                // update succeeds or fails.
                userSession.updateAccount(it)
                runOnUiThread {
                    onBackPressed()
                }
            }) {
                showError(it)
            }
    }

    override fun onRefresh() {
        // grades.fetchDefault() supplies the list; each refresh binds a new adapter whose listener
        // indexes that same list.
        userSession.grades.fetchDefault()
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ grades ->
                val adapter = SelectGradeAdapter(grades)
                recyclerView.adapter = adapter
                recyclerView.layoutManager = LinearLayoutManager(this)
                adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
                    updateUserGrade(grades[position])
                })
            }) {
                showError(it)
            }
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(original: Bundle?) {
        super.onSessionReady(original)

        setToolbarTitle("选择年级")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        recyclerView.addItemDecoration(SkipLastDividerDecoration(this, LinearLayout.VERTICAL))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Runs after layout; setting isRefreshing from code does not fire the listener, so
        // onRefresh is called directly for the first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }
}
