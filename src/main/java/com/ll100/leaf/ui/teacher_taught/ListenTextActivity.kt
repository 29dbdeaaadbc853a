/*
 * Shows a teacher one listening-text courseware: it fetches the text, renders it in a JavaScript
 * bridge page and plays its audio from a tappable panel. onSessionReady reads the courseware,
 * schoolbook and textbook from bucket and starts onRefresh, whose result goes to showContent.
 * Every panel tap runs currentAction, which player states rebind among preparing, pausing and
 * resuming. Player states and time updates go both to the panel and to the page script, and the
 * page can seek the player back. A footer opens class selection to publish the courseware.
 */
package com.ll100.leaf.ui.teacher_taught

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.utils.AudioPlayerState.ENDED
import com.ll100.leaf.utils.AudioPlayerState.PAUSED
import com.ll100.leaf.utils.AudioPlayerState.PLAYING
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.TeacherListenTextRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import viewbinding.bindView
import org.jetbrains.anko.intentFor
import timber.log.Timber

@Version(R.layout.activity_teacher_study_listening)
class ListenTextActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * No-op; the panel tap runs this before content loads and after the player event stream fails.
     */
    private var onEndAction = { }
    // Action run when the audio panel is tapped; replaced as the player state changes.
    private var currentAction = { }

    lateinit var audioPlayer: AudioPlayer

    private var homeworks: List<Homework> = arrayListOf()

    val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val footerSection: TeacherTaughtFooterSection by bindView(R.id.start_layout)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val coursewareTypeTitle: TextView by bindView(R.id.courseware_type_title)

    lateinit var courseware: Courseware2
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    lateinit var listenText: MediaCourseware

    /**
     * Clears the shared composite so a replay does not stack old subscriptions. replay() yields
     * connectable streams, so both binders subscribe before connect and no early event is lost.
     */
    private fun prepareAudio() {
        disposables.clear()
        val events = AudioPlayerEvents.eventsOf(audioPlayer, PLAYING, PAUSED, ENDED).replay()
        val timeUpdate = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).replay()
        bindAudioEvents(events, timeUpdate)
        bindPlayerEvents(events, timeUpdate)
        // Shows the pause state while preparing; the prepare call re-enables the control button
        // whether it succeeds or fails.
        audioPanel.showPauseState()

        val audioUrl = listenText.mediaUrl
        // A null mediaUrl gives a null Uri, which is passed to prepare unchanged.
        val audioUri = audioUrl?.let { Uri.parse(audioUrl) }
        val disposable = audioPlayer.prepare(this, audioUri)
                .doFinally { audioPanel.controlButton.isEnabled = true }
                .subscribe({
                    // Connecting only after a successful prepare means subscribers never see
                    // events from an unprepared player.
                    disposables.add(events.connect())
                    disposables.add(timeUpdate.connect())
                    audioPlayer.play()
                }, {
                    // No state event has fired, so currentAction is unchanged and a later tap runs
                    // the same action again.
                    audioPanel.showStartState()
                    showError(it)
                })
        disposable.addToComposite(disposables)
    }

    private fun bindJsBridge() {
        // The init call waits for the page to load; any load or init failure closes the activity.
        bridgeView.loadWithTimeout().flatMap {
            bridgeView.callJsForResult("unit_text_page.init", mapOf(
                    "content_html" to listenText.contentHtml,
                    "seekable" to true))
        }.subscribe({
            dismissDialog()
        }, {
            showErrorAndFinish(it)
        })

        bridgeView.registerHandler("unit_text.seek") {
            // Gson reads JSON numbers in an untyped map as Double, which the cast relies on; a
            // missing "time" throws here.
            val params = GsonHelper.instance.fromJson(it, HashMap::class.java) as HashMap<*, *>
            val time = params["time"] as Double
            audioPlayer.seekTo(time)
            // Echoes the new position at once so the page does not wait for the next player tick.
            notifyTimeUpdate(time)
        }
    }

    private fun showContent() {
        // Drops any playback left from an earlier refresh before the new text is shown.
        audioPlayer.release()
        audioPanel.showStartState()
        bindJsBridge()
        // With no media URL the panel is hidden, so its prepareAudio action cannot be tapped.
        audioPanel.visibility = if (listenText.mediaUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        currentAction = { prepareAudio() }
        Timber.d("ListenText: %s", listenText.id)
    }

    /**
     * doFinally clears both the progress dialog and the pull spinner on success or failure.
     */
    override fun onRefresh() {
        showProgressDialog("正在载入内容...")
        request(TeacherListenTextRequest().apply {
            setTeacherListenTextPath()
            setToken(courseware.token)
        }).observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    dismissDialog()
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({
                    listenText = it
                    showContent()
                }, {
                    showError(it)
                })
    }


    fun publishHomework() {
        // Wraps the single courseware with its schoolbook and textbook ids as the only entry
        // passed to class selection.
        val choseCourseware = CoursewareEntry(courseware, null, schoolbookId = schoolbook.id, textbookId = textbook.id)

        startActivity(intentFor<ClazzListActivity>("choseCoursewares" to listOf(choseCourseware), "subjectId" to schoolbook.subjectId))
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        courseware = bucket.get<Courseware2>("courseware")
        schoolbook = bucket.get<Schoolbook>("schoolbook")
        textbook = bucket.get<Textbook>("textbook")
        // Throws if the intent has no extras or the value is not a list.
        homeworks = intent.extras!!.getSerializable("homeworks") as List<Homework>

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle(courseware.name)
        // listOfNotNull drops a null subhead, so a subhead "A" gives "课本听力 - A" and none gives
        // "课本听力".
        coursewareTypeTitle.text = listOfNotNull("课本听力", courseware.subhead).joinToString(" - ")
        headerView.showNoRecord()
        headerView.bindCourseware(courseware)

        headerView.detailTextView.setOnClickListener {
            TestableDetailDialog(this, courseware, schoolbook).show()
        }

        audioPlayer = AudioPlayer()

        audioPanel.controlButton.isEnabled = true
        audioPanel.setOnClickListener { currentAction() }
        // Until content loads a tap does nothing; showContent replaces this with prepareAudio.
        currentAction = { onEndAction() }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the spinner and first load until the layout is attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        footerSection.visibility = View.VISIBLE
        footerSection.updatePublishedInfo(homeworks)
        footerSection.startTestingTextView.visibility = View.GONE
        footerSection.publishButton.setOnClickListener { publishHomework() }
        // Pull-to-refresh works only at the top; once scrolled, it is disabled and the divider
        // appears.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        })
    }

    override fun onDestroy() {
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Pausing here emits PAUSED, so the panel returns in its resume state.
        audioPlayer.pause()
        super.onPause()
    }

    fun postToPlayer(data: Map<String, Any>) {
        bridgeView.callJs("unit_text_page.player", data)
    }

    fun notifyTimeUpdate(time: Double?) {
        // The !! throws if a null time is passed.
        postToPlayer(mapOf("target" to "player", "event" to "timeupdate", "data" to time!!))
    }

    /**
     * Sends the page one "ended" event, one "playing" event on the first time update, and a
     * "timeupdate" for every tick.
     */
    fun bindPlayerEvents(events: Observable<AudioPlayerState>, timeUpdate: Observable<Double>) {
        val playerEndDisposable = events.filter { it == ENDED }.take(1).subscribe({
            postToPlayer(mapOf("target" to "player", "event" to "ended"))
        }, { })
        disposables.add(playerEndDisposable)
        disposables.add(timeUpdate.take(1).subscribe {
            postToPlayer(mapOf("target" to "player", "event" to "playing"))
        })
        disposables.add(timeUpdate.subscribe({ notifyTimeUpdate(it) }))
    }

    fun bindAudioEvents(events: Observable<AudioPlayerState>, timeUpdate: Observable<Double>) {
        disposables.add(timeUpdate.subscribe({
            // Progress is computed against the player's duration read at each tick.
            audioPanel.updateProgress(it, audioPlayer.duration)
        }, { }))

        // Each state maps the panel tap to its opposite action: PLAYING to pause, PAUSED to play,
        // ENDED back to preparing the audio again.
        disposables.add(events.subscribe({
            if (it == PLAYING) {
                audioPanel.showPauseState()
                currentAction = { audioPlayer.pause() }
            } else if (it == PAUSED) {
                audioPanel.showResumeState()
                currentAction = { audioPlayer.play() }
            } else if (it == ENDED) {
                audioPanel.showStartState()
                currentAction = { prepareAudio() }
            }
        }, {
            // On a stream error the panel resets and the tap becomes a no-op until the next
            // refresh.
            audioPanel.showStartState()
            currentAction = { onEndAction() }
        }))
    }

}
