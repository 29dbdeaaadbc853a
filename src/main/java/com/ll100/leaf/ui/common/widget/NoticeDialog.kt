/*
 * Shows one unread modal notice in a dialog that can only be closed through its buttons. The
 * companion fetches at most one notice summary and opens the dialog for it; onCreate fills title
 * and publisher from that summary, then loads the full announcement for the time and body under a
 * progress dialog. Either button marks the notice read without waiting for the reply, then closes;
 * the go button also opens the notice link.
 */
package com.ll100.leaf.ui.common.widget

import android.app.AlertDialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.Article2 as NoticeHead
import com.ll100.leaf.model.NoticeSummary
import com.ll100.leaf.request.NoticeDetailRequest
import com.ll100.leaf.request.NoticeHeadInfoRequest
import com.ll100.leaf.request.NoticeMarkAsReadRequest
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.UrlOpener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class NoticeDialog(val userBaseActivity: AccountActivity, private val noticeHeadInfo: NoticeSummary) : AlertDialog(userBaseActivity) {

    companion object {
        fun showFirstNoticeDialog(activity: AccountActivity) {
            // Each setter narrows the query; with the limit of one, only the first result is ever
            // shown, and an empty list shows nothing.
            val noticeHeadInfoRequest = NoticeHeadInfoRequest()
            noticeHeadInfoRequest.setEndpoint()
            noticeHeadInfoRequest.setChannels()
            noticeHeadInfoRequest.setUnreaded()
            noticeHeadInfoRequest.setModal()
            noticeHeadInfoRequest.setAvailableFilter()
            noticeHeadInfoRequest.setLimit(1)

            // Results are moved to the main thread because the dialog is built and shown there.
            activity.request(noticeHeadInfoRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ noticeHeadInfoList ->
                    if (noticeHeadInfoList.isEmpty()) {
                        return@subscribe
                    }
                    val noticeHeadInfo = noticeHeadInfoList.first()
                    val dialog = NoticeDialog(activity, noticeHeadInfo)
                    dialog.show()
                }) {
                    activity.showError(it)
                }
        }
    }

    // 封装标记为已读的逻辑
    private fun markNoticeAsRead(noticeHead: NoticeHead) {
        // Failures reach showError; successes are ignored, and the dialog is dismissed without
        // waiting for this request.
        val markAsReadRequest = NoticeMarkAsReadRequest()
        markAsReadRequest.markAsRead()
        markAsReadRequest.setNoticeId(noticeHead.id)

        userBaseActivity.request(markAsReadRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NoOpStringConsumer) { error ->
                userBaseActivity.showError(error)
            }
    }

    /**
     * Builds the detail request from the summary's notice id; the caller subscribes and picks the
     * thread.
     */
    fun fetchNoticeDetail(): Observable<Announcement> {
        val noticeDetailRequest = NoticeDetailRequest()
        noticeDetailRequest.setEndpoint()
        noticeDetailRequest.setNoticeId(noticeHeadInfo.noticeHead.id)
        return userBaseActivity.request(noticeDetailRequest)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_notice)
        // Not cancelable, so back presses do not close it and the notice is marked read only via a
        // button.
        setCancelable(false)

        val noticeHead = noticeHeadInfo.noticeHead

        titleTextView.text = noticeHead.title
        publishNameTextView.text = noticeHead.publisherName

        // Whichever branch of the detail request runs closes this progress dialog again.
        userBaseActivity.showProgressDialog("加载中, 请稍后.....")
        fetchNoticeDetail()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ announcement ->
                publishTimeTextView.text = DateFormatUtils.instance.formatDateLocalized(
                    announcement.publishedAt, DateFormatUtils.instance.dateTimeMinutePattern
                )
                contentTextView.text = announcement.content
                userBaseActivity.dismissDialog()
            }) {
                userBaseActivity.dismissDialog()
                userBaseActivity.showError(it)
            }
        contentTextView.movementMethod = ScrollingMovementMethod.getInstance()

        dismissButton.setOnClickListener {
            markNoticeAsRead(noticeHead)
            dismiss()
        }

        // The go button is made visible only when a link exists, and the !! below relies on this
        // check.
        if (!noticeHead.url.isNullOrBlank()) {
            goButton.visibility = View.VISIBLE
            goButton.setOnClickListener {
                markNoticeAsRead(noticeHead)

                // 打开 URL
                UrlOpener.instance.openUrl(userBaseActivity, noticeHead.url!!)
                dismiss()
            }
        }
    }

    /**
     * These getters look the view up on each call, so they work only after setContentView in
     * onCreate; before that !! throws.
     */
    val titleTextView : TextView
        get() = findViewById<TextView>(R.id.notice_dialog_title)!!

    val contentTextView : TextView
        get() = findViewById<TextView>(R.id.notice_dialog_content)!!

    val dismissButton : Button
        get() = findViewById<Button>(R.id.notice_dialog_dismiss_button)!!

    val goButton : Button
        get() = findViewById<Button>(R.id.notice_dialog_go_button)!!

    val publishNameTextView : TextView
        get() = findViewById<TextView>(R.id.dialog_publish_name)!!

    val publishTimeTextView : TextView
        get() = findViewById<TextView>(R.id.dialog_publish_time)!!
}
