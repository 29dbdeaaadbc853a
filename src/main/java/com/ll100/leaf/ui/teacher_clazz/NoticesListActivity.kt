/*
 * Shows a class's announcements in a swipe-to-refresh list and keeps that list in step with the
 * screens opened from it. onSessionReady reads the class, starts a first refresh and, for teacher
 * accounts, adds a menu action that opens notice creation. onRefresh chooses the list request by
 * account type, replaces the notices list and rebuilds the adapter. onActivityResult patches the
 * in-memory list from the returned notice, chosen by result code, and then rebuilds the adapter.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.model.Announcement as Notice
import com.ll100.leaf.request.ClazzNoticeListRequest
import com.ll100.leaf.request.ClazzNoticeListRequest2
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.internals.AnkoInternals
import viewbinding.bindView
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.activity_broadcast_list)
class NoticesListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var clazz: Clazz

    val noticesRecycle: RecyclerView by bindView(R.id.broadcast_list_recycle)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_to_refresh_layout)

    /**
     * The adapter reads this list and onActivityResult edits it in place; a refresh replaces it
     * entirely.
     */
    private var notices = arrayListOf<Notice>()

    /**
     * A new adapter is made each time so it is bound to the current list object, which setNotices
     * may have swapped.
     */
    private fun setupAdapter() {
        val adapter = BroadcastNoticeAdapter(notices, this, { startNoticeDetail(it) })
        noticesRecycle.layoutManager = LinearLayoutManager(this)
        noticesRecycle.adapter = adapter
    }

    private fun setNotices(notices: ArrayList<Notice>) {
        this.notices = notices
        setupAdapter()
    }

    private fun startNoticeDetail(notice: Notice) {
        // The detail screen gets both the notice and the class, and is started with
        // noticeRequestCode.
        startActivityForResult(AnkoInternals.createIntent(this, NoticesDetailActivity::class.java, arrayOf("notice" to notice, "clazz" to clazz)), MainContainerFragment.noticeRequestCode)
    }

    override fun onRefresh() {
        // Teachers use ClazzNoticeListRequest, other accounts ClazzNoticeListRequest2. observeOn
        // moves the results to the main thread before views are touched, and doFinally stops the
        // spinner on both success and error.
        val observable = if (requireAccount().isTeacher) loadTeacherNotices() else loadNotices()
        observable.observeOn(AndroidSchedulers.mainThread()).doFinally(Action { swipeRefreshLayout.isRefreshing = false })
            .subscribe(
                Consumer { notices -> setNotices(notices) },
                Consumer { e -> showError(e) }
            )
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("公告列表")

        clazz = intent.getSerializableExtra("clazz") as Clazz
        setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Setting isRefreshing in code does not call the refresh listener, so onRefresh is called
        // by hand. Posting it makes it run after the view is attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        if (requireAccount().isTeacher) {
            setMenuAction("发布公告") {
                startActivityForResult(
                    AnkoInternals.createIntent(this, CreateNoticeActivity::class.java, arrayOf("clazz" to clazz)),
                    ClazzActivity.refreshResultCode
                )
            }
        }
    }

    /**
     * Branches are chosen by resultCode, not requestCode, so each child's result code decides how
     * the list changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == MainContainerFragment.noticeRequestCode) {
            val curNoticeId = data!!.getLongExtra("noticeId", 0)
            // The looked-up notice is not used any further
            val notice = notices.firstOrNull { it.id == curNoticeId }
        }
        if (resultCode == NoticesDetailActivity.resultCode) {
            val notice = data!!.getSerializableExtra("notice") as Notice
            // The returned notice replaces the existing entry with the same id, keeping its
            // position.
            val oldBroadcast = notices.firstOrNull { it.id == notice.id }
            notices[notices.indexOf(oldBroadcast)] = notice
        }
        if (resultCode == ClazzActivity.refreshResultCode) {
            val notice = data!!.getSerializableExtra("notice") as Notice
            // A newly created notice is appended to the end of the list.
            notices.add(notice)
        }
        // Runs after every result, so the list is redrawn even when no branch matched.
        setupAdapter()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // setResult comes before super so the caller sees noticeRequestCode when this screen
        // closes.
        setResult(MainContainerFragment.noticeRequestCode)
        super.onBackPressed()
    }

    /**
     * Only builds the request for the class; nothing is fetched until onRefresh subscribes.
     */
    fun loadNotices(): Observable<ArrayList<Notice>> {
        val req = ClazzNoticeListRequest2()
        req.prepare()
        req.setClazz(clazz.id)
        return request(req)
    }

    fun loadTeacherNotices(): Observable<ArrayList<Notice>> {
        val req = ClazzNoticeListRequest()
        req.setPath()
        req.setClazz(clazz.id)
        return request(req)
    }
}
