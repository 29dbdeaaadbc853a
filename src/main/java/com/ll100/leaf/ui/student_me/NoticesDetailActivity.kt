/*
 * Shows one notice, which is either passed in through the intent as a serialized object or loaded
 * by its id. Once the notice is shown, it sends a mark-as-read request. For a teacher, when the
 * notice is not expired and a clazz was passed, it also offers an edit action that opens
 * EditNoticeActivity. An edited notice that comes back is forwarded to the caller with result code
 * 104, and the screen closes. Pressing back returns the notice id under
 * MainContainerFragment.noticeRequestCode, so the list can flag that notice as read.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.UrlOpener
import com.ll100.leaf.model.Announcement as Notice
import com.ll100.leaf.request.NoticeDetailRequest
import com.ll100.leaf.request.NoticeMarkAsReadRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.jetbrains.anko.startActivityForResult
import viewbinding.bindView

@Version(R.layout.activity_broadcast_detail)
class NoticesDetailActivity : AccountActivity() {
    val publishedOnTextView: TextView by bindView(R.id.broadcast_detail_date)
    val contentTextView: TextView by bindView(R.id.broadcast_detail_content)
    val creatorName: TextView by bindView(R.id.broadcast_detail_people)
    val gotoTextView: TextView by bindView(R.id.notice_go_text)

    private var notice: Notice? = null
    /**
     * Stays 0 when the intent carries no noticeId extra; it is only used when no notice object was
     * passed.
     */
    private var noticeId: Long = 0
    var clazz: Clazz? = null
    /**
     * resultCode exposes the private 104 through a read-only getter. The same number is used as
     * the request code for the edit screen and as the result code sent back to the list.
     */
    companion object NoticeResultCodes {
        private var noticeResultCode = 104

        val resultCode: Int
            get() = noticeResultCode
    }

    /**
     * Passes each notice through unchanged; fetchNotice uses it to map the request's output to
     * Observable<Notice>.
     */
    private object IdentityMapper : Function<Notice, Notice> {
        override fun apply(it: Notice) = it
    }

    /**
     * Discards the string response of the mark-as-read request; only its errors are acted on.
     */
    private object EmptyStringConsumer : Consumer<String> {
        override fun accept(t: String?) {}
    }

    // Uses the notice passed in, otherwise loads it by id
    private fun fetchNotice(): Observable<Notice> {
        // The Elvis branch builds a NoticeDetailRequest only when notice is null. For example,
        // when the list opens this screen it passes only noticeId, so the notice is always fetched
        // by id.
        return notice?.let {
            Observable.just(it)
        } ?: NoticeDetailRequest().apply {
            setEndpoint()
            setNoticeId(this@NoticesDetailActivity.noticeId)
        }.let { request(it) }.map(IdentityMapper)
    }

    private fun showNotice(notice: Notice) {
        // Keeping the loaded notice lets onBackPressed report its id in place of the intent's.
        this.notice = notice
        setToolbarTitle(notice.title)
        // The date is formatted with DateFormatUtils' shared datePattern.
        publishedOnTextView.text = DateFormatUtils.instance.formatDate(notice.publishedAt, DateFormatUtils.instance.datePattern)
        contentTextView.text = notice.content

        creatorName.text = notice.publisherName

        val url = notice.url

        // isNullOrBlank treats null, empty and whitespace-only URLs alike and hides the link for
        // all three.
        if (url.isNullOrBlank()) {
            gotoTextView.visibility = View.GONE
        } else {
            gotoTextView.visibility = View.VISIBLE
            gotoTextView.setOnClickListener {
                // notice.url was checked non-blank above, so this assertion holds when the link is
                // visible.
                UrlOpener.instance.openUrl(this, notice.url!!)
            }
        }

        // Sent every time a notice is displayed, whether it came from the intent or from the
        // detail request.
        val request = NoticeMarkAsReadRequest()
        request.markAsRead()
        request.setNoticeId(notice.id)
        request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(EmptyStringConsumer, Consumer<Throwable> {
            showError(it)
        })
        // The edit action needs all three conditions: a teacher account, a notice that is not
        // expired and a clazz from the intent.
        if (requireAccount().isTeacher) {
            if (!notice.isExpired){
                if (clazz != null) {
                    setMenuAction("编辑") {
                        this.startActivityForResult<EditNoticeActivity>(NoticesDetailActivity.resultCode,
                                "notice" to notice,
                                "clazz" to clazz
                        )
                    }
                }
            }
        }
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // Missing extras give null for notice and clazz; both casts are to nullable types.
        notice =  intent.getSerializableExtra("notice") as Notice?
        clazz = intent.getSerializableExtra("clazz") as Clazz?
        noticeId =  intent.getLongExtra("noticeId", 0)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // ScrollingMovementMethod lets long content scroll inside the TextView itself.
        contentTextView.movementMethod = ScrollingMovementMethod.getInstance()
        fetchNotice()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer<Notice> {
                            showNotice(it)
                        },
                        Consumer<Throwable> {
                            showError(it)
                        }
                )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs only when the returned result code is 104. It then forwards the notice from the
        // returned data under the same key and finishes, so the back-press result is not sent on
        // this path.
        if (resultCode == NoticesDetailActivity.resultCode) {
            val notice = data?.getSerializableExtra("notice") as Notice
            val intent = Intent()
            intent.putExtra("notice", notice)
            setResult(NoticesDetailActivity.resultCode, intent)
            finish()
        }
    }

    override fun onBackPressed() {
        var intent = Intent()
        // Before the notice has loaded, notice is still null, so the id from the intent is used.
        intent.putExtra("noticeId", notice?.id ?: noticeId)
        // NoticesListActivity sees this result code and sets readed on the entry with this id.
        setResult(MainContainerFragment.noticeRequestCode, intent)
        super.onBackPressed()
    }
}
