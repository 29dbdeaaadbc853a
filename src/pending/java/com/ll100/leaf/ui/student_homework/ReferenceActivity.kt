/*
 * Shows a reference (reading) homework item, lets the student submit it, and switches to a
 * completed state afterwards. initViews shows a loading dialog and starts onRefresh. onRefresh
 * loads the homework, the reference courseware, the paper and the class list. On success it binds
 * the header and calls bindPage, which sets up the footer buttons and calls initPage. initPage
 * passes the reference to the web page and sets up video or audio. The reference field is filled
 * only by onRefresh, so every later step depends on a successful refresh.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jzvd.t
import com.ll100.bang_talk.R
import com.ll100.leaf.client.HomeworkSubmitRequest
import com.ll100.leaf.content.model.ReferenceCourseware
import com.ll100.leaf.content.model.TrackableItem
import com.ll100.leaf.content.request.CoursewareReferenceRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.HomeworkSubmitResult
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.TrackingItem
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkTextableFooter
import com.ll100.leaf.utils.AudioPlayer
import d.a.e_2
import d.a.p.a_2
import d.a.p.d_2
import d.a.p.f_2
import d.a.p.h_2

@c.k.a.a_2(R.layout.activity_homework_reference)
class ReferenceActivity : BaseHomeworkActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned only inside the onRefresh callback. Every later read uses !!, so initPage,
     * showCompleted and the submit confirmation must not run before the first successful load.
     */
    private var reference: ReferenceCourseware? = null
    /**
     * A new dialog replaces this one each time the detail text is tapped.
     */
    var detailDialog: HomeworkDetailDialog? = null

    val headerView: HomeworkTestPaperHeader by f.a_2.b(this, R.id.homework_reference_audio)
    val webView: JsBridgeView by f.a_2.b(this, R.id.homework_reference_webview)
    val submitRelativeLayout: HomeworkTextableFooter by f.a_2.b(this, R.id.homework_reference_submit_layout)
    val webViewAudioFrameLayout: FrameLayout by f.a_2.b(this, R.id.webview_audio)
    val swipeRefreshLayout: SwipeRefreshLayout by f.a_2.b(this, R.id.swipe_refresh_layout)
    val videoView: CommonVideoView by f.a_2.b(this, R.id.reference_video_view)
    /**
     * Created in initViews. onPause and onDestroy both call it, so initViews must have run before
     * either of them.
     */
    lateinit var audioPlayer: AudioPlayer


    /**
     * Stops the homework status before leaving; a successful submit also stops it.
     */
    override fun finish() {
        homeworkStatus().stop()
        super.finish()
    }

    override fun onDestroy() {
        // The web view is detached before the audio player is released, so the page no longer
        // holds the player while it is torn down.
        webView.detach()
        audioPlayer.release()
        t.G()

        t.a(this, null)
        super.onDestroy()
    }

    override fun onPause() {
        // Sends the page an empty payload marking it inactive, then pauses audio playback.
        webView.emit("page.inactive", HashMap<String, Any>())
        t.G()
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * Called from bindPage, which ignores the returned "OK".
     */
    private fun initPage() : String {
        // Re-enables the submit button that initViews disabled, so submitting is only possible
        // once a reference has loaded.
        submitRelativeLayout.submitButton.isEnabled = true

        // Once the bridge is ready, the reference is sent under the key "reference" to
        // "reference_page.init". Success hides the loading dialog; a failure goes to reportError.
        webView.ready()
            .b(h_2<String, e_2<String>> {
                val map = HashMap<String, Any>()
                map.put("reference", reference!!)
                webView.call("reference_page.init", map)
            })
            .a(d_2<String> { hideLoadingDialog() }, d_2<Throwable> {
                reportError(it)
            })

        submitRelativeLayout.showReferenceState()
        // For video, the video view is shown and plays mediaUrl. For audio, the footer's player is
        // wired to the URL and the web view and the video view is hidden. Any other media type
        // only hides the video view.
        if (reference!!.mediaType == MediaType.video) {
            playVideo()
        } else if (reference!!.mediaType == MediaType.audio) {
            submitRelativeLayout.setupAudioPlayer(reference!!.mediaUrl, audioPlayer, webView)
            videoView.setVisibility(View.GONE)
        } else {
            videoView.setVisibility(View.GONE)
        }
        return "OK"
    }

    private fun playVideo() {
        videoView.setVisibility(View.VISIBLE)
        videoView.play(reference!!.mediaUrl!!)
    }

    /**
     * Runs after every successful refresh, so each pull-to-refresh sets the click listeners again
     * and calls initPage again.
     */
    private fun bindPage() {
        setupDetailButton()

        headerView.bindHomework(homework(), student())

        if (homeworkStatus().isAnswerable()) {
            // 练习可以做，显示进入练习
            submitRelativeLayout.setVisibility(View.VISIBLE)
            // Any running timer is stopped before the start state is shown. The timer restarts
            // only when the start button is tapped, and that is the value the submit request later
            // reads.
            submitRelativeLayout.stopSpentTimer()
            submitRelativeLayout.showStartState()
            submitRelativeLayout.startButton.setOnClickListener {
                submitRelativeLayout.showHomeworkState()
                submitRelativeLayout.startSpentTimer()
            }
            setupSubmitButton()

            headerView.statusTextView.setText("未完成")
            headerView.spentTimeTextView.setText("所用时间: 尚未完成")
        } else {
            // 练习已完成
            showCompleted()
            headerView.statusTextView.setText("已完成")
        }
        initPage()

        // The screen is kept on only when the homework status is not online.
        if (!homeworkStatus().isOnline()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Needs a non-null paper. The footer stays visible only when the reference has a media URL, so
     * the player controls remain usable, but the submit button is hidden.
     */
    private fun showCompleted() {
        headerView.bindPaper(homeworkPaper()!!)

        if (reference!!.mediaUrl != null) {
            submitRelativeLayout.setVisibility(View.VISIBLE)
            submitRelativeLayout.showHomeworkState()
            submitRelativeLayout.submitButton.setVisibility(View.GONE)
        } else {
            submitRelativeLayout.setVisibility(View.GONE)
        }
    }

    /**
     * Builds a reference request for the courseware token of the current homework and returns the
     * result of sending it.
     */
    private fun requestReference(): e_2<ReferenceCourseware> {
        return CoursewareReferenceRequest().apply {
            prepare()
            setCoursewareToken(homeworkCourseware().coursewareToken)
        }.let {
            sendRequest(it)
        }
    }

    /**
     * Triggered both by the swipe gesture and by the posted call in initViews.
     */
    override fun onRefresh() {
        e_2.a(loadHomework(), requestReference(), loadHomeworkPaper(), loadClazzes(),
            f_2<Boolean, ReferenceCourseware, String, ArrayList<Clazz>, String> { _, courseware, _, clazzes ->
                reference = courseware

                val clazzId = homework().clazz.id
                // first throws if no loaded class has the homework's class id. The matching class
                // becomes the current class and is also set on the v2 homework.
                val clazz = clazzes.first { clazzId == it.id }
                setCurrentClazz(clazz)
                v2Homework().clazz = currentClazz()
                "OK"
            })
            .a(d.a.n.c.a_2.a())
            .a(a_2 {
                // Clears the refresh spinner and the loading dialog shown in initViews.
                swipeRefreshLayout.setRefreshing(false)
                hideLoadingDialog()
            })
            .a(d_2<String> {
                // The paper is bound before bindPage, whose completed branch reads it again.
                headerView.bindPaper(homeworkPaper())
                bindPage()
            }, d_2<Throwable> { handleError(it) })
    }

    private fun setupDetailButton() {
        headerView.detailShowTextView.setOnClickListener {
            // The last constructor argument is null.
            detailDialog = HomeworkDetailDialog(
                this,
                v2Homework(),
                student(),
                homeworkPaper(),
                null
            )
            detailDialog?.show()
        }
    }

    private fun setupSubmitButton() {
        submitRelativeLayout.submitButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            // The dialog cannot be dismissed by tapping outside it; it closes only through its two
            // buttons.
            builder.setCancelable(false)
            builder.setMessage("是否提交作业？")
            builder.setPositiveButton("确定",
                DialogInterface.OnClickListener { _, _ ->
                    eventTracker().track<TrackableItem>(
                        "学生开始作业练习",
                        reference!!, homework(), homeworkCourseware(), homework().clazz, homeworkCourseware().schoolbook
                    )

                    // The submit request carries the current paper and the elapsed time.
                    // spentTime!! requires the footer timer to have produced a value.
                    HomeworkSubmitRequest().apply {
                        prepare()
                        setPaper(homeworkPaper()!!)
                        setSpentTime(submitRelativeLayout.spentTime!!.toInt())
                    }.let {
                        sendRequest(it)
                    }.a(d.a.n.c.a_2.a())
                        .a(d_2<HomeworkSubmitResult> { result ->
                            eventTracker().track<TrackingItem>(
                                "学生完成作业练习",
                                reference!!.toV2Courseware(), v2Homework(), student()
                            )

                            // The returned paper is stored first, because showCompleted and
                            // bindPaper both read homeworkPaper(). The status is then stopped and
                            // the header marked finished before the finish dialog opens.
                            setHomeworkPaper(result.homeworkPaper)
                            showCompleted()
                            homeworkStatus().stop()
                            headerView.bindPaper(homeworkPaper())
                            headerView.statusTextView.setText("已完成")

                            HomeworkFinishDialog(this).show(student())
                        }, d_2<Throwable> { handleError(it) })
                })
            // The cancel button does nothing except close the dialog.
            builder.setNegativeButton("取消", DialogInterface.OnClickListener { _, _ -> })
            showDialog(builder)
        }
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        setPageTitle("阅读")
        showLoadingDialog("正在加载数据...")

        // Created before anything else here, because onPause, onDestroy and initPage all use it.
        audioPlayer = AudioPlayer()

        webView.attach(this, webViewAudioFrameLayout)

        // Disabled until initPage enables it after the data has loaded.
        submitRelativeLayout.submitButton.isEnabled = false
        submitRelativeLayout.stopSpentTimer()
        headerView.startButton.setVisibility(View.GONE)
        headerView.statusTextView.setVisibility(View.VISIBLE)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so that the spinner is shown and the first load starts only after the view has
        // been laid out.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        })
    }

}
