/*
 * Shows a listening-text homework item. Each refresh fetches the homework detail and the
 * courseware together. If the homework is unfinished, it offers a start button that opens the
 * testing activity. If it is finished, it loads the text into a JS bridge page and shows an audio
 * panel. Taps on the panel run the mutable controlAction, which the player-state subscription
 * rewrites to pause, play or restart. prepareAudio rebuilds the shared disposables and connects
 * the published player streams only after the player has prepared, so no subscriber misses early
 * events.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.HomeworkPaperItem
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.request.StudentListenTextRequest
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.utils.GsonHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.intentFor
import viewbinding.bindView

@Version(R.layout.activity_homework_listening)
class ListenTextActivity : BaseWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener {
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_listen_text_header_view)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val textableFooterLayout: HomeworkStartSection by bindView(R.id.start_layout)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val partitionNameText: TextView by bindView(R.id.secondary_title)
    /**
     * Replaced on every tap of the detail text, so only the most recent dialog is referenced.
     */
    var detailDialog: HomeworkDetailDialog? = null

    lateinit var audioPlayer: AudioPlayer
    /**
     * Assigned inside the zip in onRefresh; every method that reads it runs only after a
     * successful refresh.
     */
    lateinit var listenText: MediaCourseware

    companion object {
        /**
         * Compared against resultCode in onActivityResult; the testing activity is expected to
         * report completion with this value.
         */
        var SUCCESS_CODE = 201
    }

    private var endedAction: () -> Unit = fun() {}
    /**
     * The panel's click listener always calls whatever is stored here. onSessionReady,
     * showHomeworkStatus and the state handlers in bindPlayerStates each reassign it.
     */
    private var controlAction: () -> Unit = fun() {
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle(homework.coursewareName)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        showProgressDialog("正在加载数据...")

        partitionNameText.visibility = View.VISIBLE
        // listOfNotNull drops a null subhead, so only the first label appears and no trailing " -
        // " is added.
        partitionNameText.text = listOfNotNull("课本听力", homework.coursewareSubhead).joinToString(" - ")

        audioPlayer = AudioPlayer()

        audioPanel.controlButton.isEnabled = true
        audioPanel.setOnClickListener {
            controlAction.invoke()
        }
        // Until playback starts, a tap on the panel runs endedAction. showHomeworkStatus later
        // swaps in prepareAudio, and the state handlers then switch between pause, play and
        // prepareAudio.
        controlAction = { endedAction() }

        headerView.statusTextView.visibility = View.VISIBLE
        headerView.showDeadline(workathon)

        swipeRefreshLayout.setOnRefreshListener(this)

        // Posted to the layout so the refreshing spinner is set on the UI queue before onRefresh
        // starts the requests.
        refreshData()

        // Pull-to-refresh is enabled only at the very top, so a downward drag mid-page scrolls
        // instead of reloading. The divider marks content hidden under the header.
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                swipeRefreshLayout.setEnabled(false);
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.setEnabled(true);
                dividerView.visibility = View.GONE
            }
        }
    }

    private fun bindPlayerStates(playState: Observable<AudioPlayerState>, timeUpdatesMediate: Observable<Double>) {
        // Progress errors are ignored by the empty handler; only the state stream resets the panel
        // on error.
        disposables.add(timeUpdatesMediate.subscribe(
            {
                audioPanel.updateProgress(it, audioPlayer.duration)
            },
            { }))
        disposables.add(playState.subscribe(
            {
                // States other than PLAYING, PAUSED and ENDED leave both the panel and
                // controlAction unchanged.
                if (it == AudioPlayerState.PLAYING) {
                    audioPanel.showPauseState()
                    controlAction = fun() {
                        audioPlayer.pause()
                    }
                } else if (it == AudioPlayerState.PAUSED) {
                    audioPanel.showResumeState()
                    controlAction = fun() {
                        audioPlayer.play()
                    }
                } else if (it == AudioPlayerState.ENDED) {
                    audioPanel.showStartState()
                    controlAction = fun() {
                        prepareAudio()
                    }
                }
            },
            {
                // On an error in the state stream, the panel returns to its start appearance and
                // the tap action reverts to endedAction.
                audioPanel.showStartState()
                controlAction = fun() {
                    endedAction()
                }
            }
        ))
    }

    private fun bindPlaybackEvents(playState: Observable<AudioPlayerState>, timeUpdatesMediate: Observable<Double>) {
        // take(1) sends at most one "ended" event to the page per prepareAudio call.
        disposables.add(playState.filter { it == AudioPlayerState.ENDED }.take(1)
            .subscribe(
                {
                    sendPlayerEvent(mapOf("target" to "player", "event" to "ended"))
                },
                { }))
        // The first time update tells the page that playback began. The next subscription forwards
        // every update, including that first one, as timeupdate.
        disposables.add(timeUpdatesMediate.take(1)
            .subscribe(
                {
                    sendPlayerEvent(mapOf("target" to "player", "event" to "playing"))
                }))
        disposables.add(timeUpdatesMediate
            .subscribe(
                {
                    sendTimeUpdate(it)
                }))
    }

    private fun prepareAudio() {
        // Disposes the subscriptions and connections from any earlier playback, so old streams
        // stop driving the panel. It also disposes anything else stored in disposables.
        disposables.clear()
        // publish() returns connectable streams. The bind methods attach every subscriber before
        // connect() is called below, so all subscribers see the same events from the start.
        val playState = AudioPlayerEvents.eventsOf(
            audioPlayer,
            AudioPlayerState.PLAYING,
            AudioPlayerState.PAUSED,
            AudioPlayerState.ENDED
        ).publish()
        val timeUpdatesMediate = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()

        bindPlayerStates(playState, timeUpdatesMediate)
        bindPlaybackEvents(playState, timeUpdatesMediate)

        // Shown straight away so the panel reflects that playback is being set up while prepare
        // runs.
        audioPanel.showPauseState()

        val mediaUrl = listenText.mediaUrl
        val disableAudioSeek = audioPlayer.prepare(this, if (mediaUrl != null) Uri.parse(mediaUrl) else null)
            .doAfterTerminate {
                // Runs on both success and failure, so the control button is usable again either
                // way.
                audioPanel.controlButton.isEnabled = true
            }.subscribe(
                {
                    // The connections are added to the composite so the next prepareAudio or
                    // onDestroy stops them.
                    disposables.add(playState.connect())
                    disposables.add(timeUpdatesMediate.connect())
                    // Playing after connect ensures the state and time subscribers are live before
                    // the first PLAYING or time event.
                    audioPlayer.play()
                },
                {
                    audioPanel.showStartState()
                    showError(it)
                }
            )
        disableAudioSeek.addToComposite(disposables)
    }

    fun sendPlayerEvent(data: Map<String, Any>) {
        bridgeView.callJs("unit_text_page.player", data)
    }

    fun sendTimeUpdate(it: Double?) {
        // The !! throws if a null time reaches here.
        sendPlayerEvent(mapOf("target" to "player", "event" to "timeupdate", "data" to it!!))
    }

    private fun initTextPage(seekable: Boolean?) {
        // Loads the page with a timeout, then passes it the HTML and the seekable flag. Success
        // closes the loading dialog; any failure shows the error and finishes the activity.
        bridgeView.loadWithTimeout().flatMap {
            bridgeView.callJsForResult(
                "unit_text_page.init", mapOf(
                    "content_html" to listenText.contentHtml,
                    "seekable" to seekable!!
                )
            )
        }.subscribe(
            {
                dismissDialog()
            },
            {
                showErrorAndFinish(it)
            }
        )
    }

    /**
     * Runs after each successful refresh. It resets the player and the panel before choosing
     * between the unfinished and finished layouts.
     */
    private fun showHomeworkStatus() {
        setupDetailButton()

        textableFooterLayout.visibility = View.VISIBLE

        headerView.showDeadline(workathon)

        textableFooterLayout.startButton.isEnabled = false
        // Releases audio left over from a previous refresh.
        audioPlayer.release()

        audioPanel.showStartState()
        audioPanel.updateProgress(0.0, 0.0)

        // Unfinished work initialises the page with seekable false and hides the panel. Finished
        // work goes through initBridge, which initialises the page with seekable true.
        if (helper.isNotFinished) {
            setupStartButton()

            headerView.statusTextView.text = "未完成"
            audioPanel.visibility = View.GONE
        } else {
            headerView.showFinishedAndSpentTime(homeworkPaper!!)
            headerView.statusTextView.text = "完成"
            headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.warning_color))

            initBridge()
        }

        // After any refresh, the first tap prepares fresh audio rather than resuming.
        controlAction = fun() {
            prepareAudio()
        }
    }

    private fun initBridge() {
        textableFooterLayout.visibility = View.GONE
        // Handles page seek requests. The JSON is read into a map whose "time" entry must be a
        // Double; for example, {"time": 12.5} seeks to 12.5 and echoes a timeupdate of 12.5 back
        // to the page.
        bridgeView.registerHandler("unit_text.seek") { data: String ->
            val hashMap = GsonHelper.fromJson2(
                data,
                HashMap::class.java
            ) as HashMap<*, *>
            val time = hashMap["time"] as Double
            audioPlayer.seekTo(time)
            sendTimeUpdate(time)
        }
        // Without a media URL there is nothing to play, so the panel stays hidden.
        if (listenText.mediaUrl == null) {
            audioPanel.visibility = View.GONE
            textableFooterLayout.visibility = View.GONE
        } else {
            audioPanel.visibility = View.VISIBLE
        }
        initTextPage(true)
    }

    private fun setupStartButton() {
        initTextPage(false)
        textableFooterLayout.startButton.isEnabled = true

        audioPlayer.stop()

        headerView.spentTimeTextView.text = "所用时间: 尚未完成"

        textableFooterLayout.showCoursewareEstimate(listenText)

        // Launches with request code 0; onActivityResult looks only at the result code.
        textableFooterLayout.startButton.setOnClickListener {
            mixpanel.track("学生开始作业练习", workathon, homework, workathon.clazz, homework.schoolbook, listenText)
            startActivityForResult(
                intentFor<ListenTextTestingActivity>(
                    "listenText" to listenText,
                    "homework3" to homework,
                    "workathon3" to workathon
                ),
                0
            )
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun refreshData() {
        swipeRefreshLayout.post(
            Runnable {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        )
    }

    private fun requestListenText(): Observable<MediaCourseware> {
        return request(
            StudentListenTextRequest().apply {
                setListenTextPath()
                setToken(homework.coursewareToken)
            }
        )
    }

    private fun setupDetailButton() {
        headerView.detailShowTextView.setOnClickListener {
            detailDialog = HomeworkDetailDialog(
                this,
                workathon,
                homework,
                homeworkPaper,
                testPaper = null,
                coursewareCode = listenText.code
            )
            detailDialog?.show()
        }
    }

    override fun onRefresh() {
        // zip emits once, and only after both requests succeed. The BiFunction stores both results
        // as fields, and its "OK" value is discarded. If either request fails, showError is called
        // instead.
        Observable.zip(
            requestHomeworkDetail(),
            requestListenText(),
            BiFunction { homeworkPaperBox: HomeworkPaperItem, listenText: MediaCourseware ->
                homeworkPaper = homeworkPaperBox.homeworkPaper
                this.listenText = listenText
                return@BiFunction "OK"
            }
        ).observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                // Runs after success or error, so the spinner and the loading dialog always clear.
                swipeRefreshLayout.isRefreshing = false
                dismissDialog()
            }.subscribe({
                headerView.showFinishedAndSpentTime(homeworkPaper)
                showHomeworkStatus()
            }, {
                showError(it)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only SUCCESS_CODE triggers the finished dialog and a reload; every other result just
        // passes through to super.
        when (resultCode) {
            SUCCESS_CODE -> {
                CoursewareFinishedDialog(this).showHomework(homework)
                refreshData()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the player is released, so no handler touches the
        // player afterwards.
        disposables.clear()
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Playback pauses when the activity leaves the foreground; resuming needs a tap, which the
        // PAUSED handler maps to play.
        audioPlayer.pause()
        super.onPause()
    }
}
