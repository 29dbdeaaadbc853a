/*
 * Lists notice summaries fetched with NoticeHeadInfoRequest and opens NoticesDetailActivity for
 * the one tapped, passing its id and the clazz from the intent. Results that come back are applied
 * to the in-memory notices list without a new request. A returned id marks that entry read, an
 * edited notice replaces its header, and a summary returned with ClazzActivity.refreshResultCode
 * is appended. After any result, the adapter is rebuilt from that list.
 */
package com.ll100.leaf.ui.student_me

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
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.model.NoticeSummary as NoticeHeadInfo
import com.ll100.leaf.request.NoticeHeadInfoRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivityForResult
import viewbinding.bindView

@Version(R.layout.activity_broadcast_list)
class NoticesListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val noticesRecycle: RecyclerView by bindView(R.id.broadcast_list_recycle)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_to_refresh_layout)

    /**
     * Replaced wholesale on each refresh and changed in place by onActivityResult, which then
     * redraws it.
     */
    private var notices = mutableListOf<NoticeHeadInfo>()
    private var clazz: Clazz? = null


    private fun applyNotices(it: ArrayList<NoticeHeadInfo>) {
        // The response list itself becomes notices, so later in-place edits apply to that same
        // list.
        notices = it
        showNotices()
    }

    private fun showNotices() {
        // A new adapter is created on every redraw, with openNoticeDetail as the tap callback.
        val adapter = NoticeAdapter(notices, this, this::openNoticeDetail)
        noticesRecycle.layoutManager = LinearLayoutManager(this)
        noticesRecycle.adapter = adapter
    }

    private fun openNoticeDetail(notice: NoticeHeadInfo) {
        // Only the id is passed, so the detail screen always loads the notice by request.
        this.startActivityForResult<NoticesDetailActivity>(MainContainerFragment.noticeRequestCode, "noticeId" to notice.noticeHead.id, "clazz" to clazz)
    }

    override fun onRefresh() {
        val request = NoticeHeadInfoRequest().apply {
            this.setEndpoint()
            this.setChannels()
        }
        // doFinally clears the spinner whether the load succeeds or fails.
        request(request).observeOn(AndroidSchedulers.mainThread()).doFinally(Action { swipeRefreshLayout.isRefreshing = false }).subscribe(Consumer<ArrayList<NoticeHeadInfo>> {
            applyNotices(it)
        }, Consumer<Throwable> {
            showError(it)
        })
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("通知列表")
        clazz  = intent.getSerializableExtra("clazz") as Clazz?
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Setting isRefreshing to true shows the spinner for the first load, which is not
        // triggered by a swipe.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Matches the code that NoticesDetailActivity's onBackPressed returns; the entry with the
        // returned id is flagged read.
        if (resultCode == MainContainerFragment.noticeRequestCode) {
            val noticeId = data!!.getLongExtra("noticeId", 0)
            val channel1 = notices.firstOrNull { it.noticeHead.id == noticeId }!!
            channel1.readed = true
        }
        if (resultCode == NoticesDetailActivity.resultCode) {
            // The edited notice comes back under the key notice; when no notice has a matching id,
            // noticeIndex is -1 and the assignment throws.
            val notice = data!!.getSerializableExtra("notice") as Announcement
            val noticeIndex =  notices.indexOfFirst{ e -> e.noticeHead.id == notice.id}
            notices[noticeIndex].noticeHead = notice
        }

        // The summary is appended at the end, not sorted into place.
        if (resultCode == ClazzActivity.refreshResultCode) {
            val notice = data!!.getSerializableExtra("NoticeHeadInfo") as NoticeHeadInfo
            notices.add(notice)
        }
        // Redraws after every result, including codes that none of the branches above handled.
        showNotices()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Returns the code without any data, so the caller gets no notice id from this screen.
        setResult(MainContainerFragment.noticeRequestCode)
        super.onBackPressed()
    }
}
