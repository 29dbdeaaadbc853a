/*
 * Drives a listening-text homework screen that shows the courseware text in a JS bridge page,
 * plays its audio and submits the result. A refresh zips four streams (readiness, courseware,
 * content, class list), stores the courseware and matching class, then renders either the start
 * state or the completed state from the homework state. Starting begins the spent-time timer, and
 * submitting sends the spent time and audio position. On success the screen switches to the
 * completed state, where seeks from the page move the player and a time update is echoed back.
 * `courseware` is dereferenced with `!!` throughout, so rendering must follow a successful load.
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import binding.ViewFinder
import com.ll100.bang_talk.R
import com.ll100.leaf.client.HomeworkSubmitRequest2
import com.ll100.leaf.data.model.Courseware2
import com.ll100.leaf.data.request.CoursewareRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkTextableFooter
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonUtils
import common.kit.annotation.LayoutId
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function4
import java.util.ArrayList
import java.util.HashMap

@LayoutId(R.layout.activity_homework_listening)
class ListenTextActivity : BaseHomeworkActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * These views are resolved through ViewFinder from the activity's layout, so they are read
     * only from initView onward.
     */
    val headerView: HomeworkTestPaperHeader by ViewFinder.bindView(this, R.id.homework_listen_text_header_view)
    val bridgeView: JsBridgeView by ViewFinder.bindView(this, R.id.homework_listen_text_bridge_view)
    val swipeRefreshLayout: SwipeRefreshLayout by ViewFinder.bindView(this, R.id.swipe_refresh_layout)
    val textableFooterLayout: HomeworkTextableFooter by ViewFinder.bindView(this, R.id.start_layout)

    private val disposables = CompositeDisposable()

    /**
     * Stays null until the zip in loadInitialData emits; renderPage, showCompletedState, initPage
     * and both tracking calls use `!!` on it.
     */
    private var courseware: Courseware2? = null
    /**
     * Created in initView, paused in onPause and released in onDestroy.
     */
    lateinit var audioPlayer: AudioPlayer
    var dialog: HomeworkDetailDialog? = null

    private fun renderPage() {
        bindDetailButton()

        textableFooterLayout.visibility = View.VISIBLE
        // Submit starts disabled and is enabled either by the playback callback or, when there is
        // no media, at once through bindSubmitButton.
        textableFooterLayout.submitButton.isEnabled = false

        // Both branches refresh the header, but only the finished branch needs a non-null paper.
        if (homeworkState().isUnfinished()) {
            headerView.update(homework(), trackingItem())
            showStartState()
            headerView.statusTextView.text = "未完成"
        } else {
            headerView.update(homework(), trackingItem())
            headerView.setPaper(homeworkPaper()!!)
            showCompletedState()
            headerView.statusTextView.text = "已完成"
        }

        val mediaUrl = courseware!!.mediaUrl
        // A null, empty or blank URL takes the reference-state branch, so no play callback gates
        // submitting.
        if (!mediaUrl.isNullOrBlank()) {
            // Submitting is only allowed once the audio has been played through
            textableFooterLayout.play(mediaUrl, audioPlayer, bridgeView) {
                textableFooterLayout.submitButton.isEnabled = true
                bindSubmitButton()
            }
        } else {
            textableFooterLayout.showReferenceState()
            bindSubmitButton()
        }
    }

    private fun showCompletedState() {
        textableFooterLayout.showHomeworkState()
        textableFooterLayout.submitButton.visibility = View.GONE

        // Seeking in the page text moves the audio player to the given time
        bridgeView.register("unit_text.seek") {
            val data = JsonUtils.fromJson(it, HashMap::class.java) as HashMap<*, *>
            with(data["time"] as Double) {
                audioPlayer.seekTo(this)
                sendTimeUpdate(this)
            }
        }
        // Only a null URL hides the footer; a blank, non-null URL leaves it visible.
        if (courseware!!.mediaUrl == null) {
            textableFooterLayout.visibility = View.GONE
        }
        // A completed paper gets a seekable page; the start state initializes it with `false`.
        initPage(true)
    }

    private fun showStartState() {
        initPage(false)

        textableFooterLayout.showStartState()
        audioPlayer.stop()
        headerView.spentTimeTextView.text = "所用时间: 尚未完成"
        textableFooterLayout.startButton.setOnClickListener {
            // Tracking, keep-screen-on and the timer start only after readyObservable emits on the
            // main thread; an error leaves the footer in its start state.
            readyObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        tracker().track("学生开始作业练习",
                                homework(),
                                textbookItem(),
                                homework().clazz,
                                textbookItem().schoolbook,
                                courseware!!
                        )
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        textableFooterLayout.showHomeworkState()
                        textableFooterLayout.startSpentTimer()
                    }, {
                        handleError(it)
                    })
        }
    }

    private fun bindSubmitButton() {
        textableFooterLayout.submitButton.isEnabled = true
        textableFooterLayout.submitButton.setOnClickListener {
            // Each click builds a fresh request; `spentTime` must be non-null and is truncated by
            // toInt().
            var request = HomeworkSubmitRequest2()
            request.prepare()
            request.setHomeworkPaper(homeworkPaper()!!)
            request.setSpentTime(textableFooterLayout.spentTime!!.toInt())
            request.isSubmitted = true
            // Sends the player's current position along with the answer.
            request.setPosition(audioPlayer.position())
            send(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
                setHomeworkPaper(it.homeworkPaper)
                showCompletedState()
                tracker().track("学生完成作业练习",
                        courseware!!.toV2Courseware(),
                        paperTracking(),
                        trackingItem()
                )
                // The state is marked finished before the header is refreshed with the server's
                // returned paper.
                homeworkState().markFinished()
                headerView.setPaper(homeworkPaper()!!)
                headerView.statusTextView.text = "已完成"

                HomeworkFinishDialog(this).show(trackingItem())
            }, {
                val message = messageFor(it)
                // An emission from the confirm dialog rebinds the submit listener for another try,
                // and an error from it resets the screen to the start state.
                confirm("作业提交失败", message + "\n是否要重新提交?", "重新提交", "放弃").subscribe({
                    bindSubmitButton()
                }, {
                    showStartState()
                })
            })
        }
    }

    private fun loadInitialData() {
        // The zip emits once, when all four sources have emitted; its "OK" result is ignored and
        // the work happens as side effects.
        Observable
                .zip<Boolean, Courseware2, String, ArrayList<Clazz>, String>(
                        readyObservable(),
                        requestCourseware(),
                        contentObservable(),
                        clazzesObservable(),
                        Function4 { t1, t2, t3, t4 ->
                            courseware = t2
                            // first() throws if no loaded class has the homework's class id, and
                            // that exception reaches handleError through onError.
                            setClazz(t4.first { it.id == homework().clazz.id })
                            paperTracking().clazz = currentClazz()
                            "OK"
                        })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    swipeRefreshLayout.isRefreshing = false
                    finishLoading()
                }
                .subscribe({
                    headerView.setPaper(homeworkPaper())
                    renderPage()
                }, {
                    handleError(it)
                })
    }


    private fun requestCourseware(): Observable<Courseware2> {
        var request = CoursewareRequest()
        request.prepare()
        // The courseware is looked up by the textbook item's token.
        request.setCoursewareToken(textbookItem().coursewareToken)
        return send(request)
    }

    private fun bindDetailButton() {
        headerView.detailShowTextView.setOnClickListener {
            dialog = HomeworkDetailDialog(this, paperTracking(), trackingItem(), homeworkPaper(), null)
            dialog?.show()
        }
    }

    override fun onDestroy() {
        // Subscriptions are cleared before the player is released.
        this.disposables.clear()
        this.audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setToolbarTitle("课本听力")
        showLoading("正在加载数据...")
        // The player must exist before the posted refresh below, because renderPage and the submit
        // flow use it.
        audioPlayer = AudioPlayer()

        headerView.startButton.visibility = View.GONE
        headerView.statusTextView.visibility = View.VISIBLE

        textableFooterLayout.stopSpentTimer()

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers this until the view is attached; onRefresh is called by hand because
        // setting `isRefreshing` does not notify the listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            this.onRefresh()
        }
    }

    override fun onRefresh() {
        loadInitialData()
    }

    /**
     * `seekable` is nullable in the signature but dereferenced with `!!`, so callers must pass a
     * value.
     */
    private fun initPage(seekable: Boolean?) {
        // The init message is sent only after the bridge reports ready; success clears the loading
        // overlay.
        bridgeView.ready().flatMap {
            val data = mapOf("content_html" to courseware!!.contentHtml, "seekable" to seekable!!)
            bridgeView.send("unit_text_page.init", data)
        }.subscribe({
            finishLoading()
        }, {
            handleErrorOnInit(it)
        })
    }

    fun sendToPlayer(data: Map<String, Any>) {
        bridgeView.push("unit_text_page.player", data)
    }
    fun sendTimeUpdate(d1: Double?) {
        // For example, d1 = 12.5 pushes {"target": "player", "event": "timeupdate", "data": 12.5}
        // to the page player channel.
        val data = mapOf("target" to "player", "event" to "timeupdate", "data" to d1!!)
        sendToPlayer(data)
    }
}
