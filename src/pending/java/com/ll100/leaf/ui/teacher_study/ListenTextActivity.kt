/*
 * Shows a textbook listening passage in a web bridge page and plays its audio, keeping a header
 * control and the page in step with the player. On create it reads the schoolbook, textbook and
 * courseware from datumStore, then starts a refresh that loads the ListenText. A successful load
 * runs setupListeners, which initialises the page, binds seeking and points endedAction at
 * preparePlayer. The header button always calls whatever controlAction holds at that moment, and
 * player state changes keep replacing it. preparePlayer builds shared state and time streams and
 * connects them only after the audio is prepared.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.net.toUri
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jakewharton.rxbinding2.view.RxView
import com.kit.layout.LayoutId
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CoursewareClient
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.testable.addTo
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonUtils
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import com.ll100.leaf.v3.model.ChoseCourseware
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import timber.log.Timber
import java.io.Serializable

@LayoutId(R.layout.activity_teacher_study_listening)
class ListenTextActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    val headerView: StudyTextableHeader by bindView(R.id.homework_listen_text_header_view)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    lateinit var audioPlayer: AudioPlayer
    /**
     * Holds the player subscriptions. preparePlayer clears it first, so preparing again does not
     * stack old handlers on the new streams.
     */
    private val disposables = CompositeDisposable()

    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    lateinit var courseware: Courseware
    /**
     * Assigned only when a refresh succeeds. setupListeners, initPage and preparePlayer read it,
     * so they must run after that.
     */
    lateinit var listenText: ListenText
    // Restarts playback from the beginning
    private var endedAction : () -> Unit = {}
    // Action run when the header's control button is clicked
    private var controlAction: () -> Unit = {}

    /**
     * Every player message to the page passes through here as a map sent to the
     * "unit_text_page.player" handler.
     */
    fun sendPlayerEvent(data: Map<String, Any>) {
        bridgeView.callHandler("unit_text_page.player", data)
    }

    /**
     * The !! throws on null. Both callers pass a value taken from the time stream or from a seek.
     */
    fun sendTimeUpdate(it: Double?) {
        sendPlayerEvent(mapOf("target" to "player", "event" to "timeupdate", "data" to it!!))
    }

    override fun onHandleCreate(savedInstanceState: Bundle?) {
        super.onHandleCreate(savedInstanceState)
        // These unchecked casts throw if the stored datum is missing or of another type.
        textbook = datumStore.lastDatum("textbook") as Textbook
        schoolbook = datumStore.lastDatum("schoolbook") as Schoolbook
        courseware = datumStore.lastDatum("courseware") as Courseware
        setPageTitle("课本听力")
        audioPlayer = AudioPlayer()

        // This click subscription is not in disposables, so clearing them does not remove it. It
        // reads controlAction anew on each click.
        RxView.clicks(headerView.controlButton).subscribe { controlAction() }
        headerView.bindSchoolbook(schoolbook)
        headerView.setType("课本听力")

        // endedAction is still empty here, so header clicks before the content loads do nothing.
        val onHeaderControlDone = { endedAction() }
        controlAction = onHeaderControlDone

        swipeRefreshLayout.setOnRefreshListener(this)

        // Setting isRefreshing does not invoke the refresh listener, so onRefresh is called
        // directly. The post defers this until the layout can show the indicator.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The selected item is not checked, so any menu item opens ClazzListActivity with this one
        // courseware.
        val coursewares = listOf(ChoseCourseware(courseware.toV3Courseware(), null, schoolbook.id, textbook.id))
        startActivity(intentFor<ClazzListActivity>("choseCoursewares" to coursewares as Serializable, "subjectId" to schoolbook.subject.id))
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.teacher_study_publish_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        audioPlayer.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * Pull-to-refresh also lands here. Each success runs setupListeners again, which rebinds the
     * seek handler and reinitialises the page.
     */
    override fun onRefresh() {
        showSpinners("正在载入内容...")
        val loadListenText = CoursewareClient().apply {
            prepare()
            set(courseware)
        }
        // doFinally runs after both success and error, so the spinner and the refresh indicator
        // always end up cleared.
        executeRequest(loadListenText).observeOn(AndroidSchedulers.mainThread()).doFinally {
            hideSpinners()
            swipeRefreshLayout.isRefreshing = false
        }.subscribe({ listenText ->
            this.listenText = listenText
            setupListeners()
        }, {
            handleErrors(it)
        })
    }

    /**
     * The state subscription swaps controlAction. PLAYING shows the pause button, and the next
     * click pauses. PAUSED makes the next click resume. ENDED, or an error on the stream, resets
     * the header so the next click prepares playback again.
     */
    private fun subscribePlayerState(playerStates: Observable<PlaybackState>, timeUpdates: Observable<Double>) {
        disposables.add(timeUpdates.subscribe({
            headerView.updateProgress(it, audioPlayer.getDuration())
        }, {}))

        disposables.add(playerStates.subscribe({
            if (it == PlaybackState.PLAYING) {
                headerView.showPauseButton()
                val onHeaderControlDone = {
                    audioPlayer.pause()
                }
                controlAction = onHeaderControlDone
            } else if (it == PlaybackState.PAUSED) {
                headerView.showResumeButton()
                val onHeaderControlDone = {
                    audioPlayer.resume()
                }
                controlAction = onHeaderControlDone
            } else if (it == PlaybackState.ENDED) {
                headerView.resetPlayer()
                val onHeaderControlDone = {
                    endedAction()
                }
                controlAction = onHeaderControlDone
            }
        }, {
            headerView.resetPlayer()
            val onHeaderControlDone = {
                endedAction()
            }
            controlAction = onHeaderControlDone
        }))
    }

    private fun setupEvents(playerStates: Observable<PlaybackState>, timeUpdates: Observable<Double>) {
        // take(1) sends "ended" to the page only once per prepare.
        disposables.add(playerStates.filter { it == PlaybackState.ENDED }.take(1).subscribe({
            sendPlayerEvent(mapOf("target" to "player", "event" to "ended"))
        }, {}))
        // The first time update tells the page "playing". Every update, including that first one,
        // is also forwarded as a timeupdate.
        disposables.add(timeUpdates.take(1).subscribe { sendPlayerEvent(mapOf("target" to "player", "event" to "playing")) })
        disposables.add(timeUpdates.subscribe { sendTimeUpdate(it) })
    }

    private fun preparePlayer() {
        disposables.clear()
        // publish() lets each stream's several subscribers share one source. Nothing is emitted
        // until connect is called.
        val playerStates = PlayerEvents.playerStates(audioPlayer, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED).publish()
        val timeUpdates = PlayerEvents.timeupdates(audioPlayer).publish()

        subscribePlayerState(playerStates, timeUpdates)
        setupEvents(playerStates, timeUpdates)

        // The pause button is shown before prepare finishes.
        headerView.showPauseButton()
        val uri = listenText.mediaUrl?.toUri()

        // doFinally re-enables the control button, which the caller disabled, whether prepare
        // succeeds or fails.
        val d = audioPlayer.prepare(uri).doFinally {
            headerView.controlButton.isEnabled = true
        }.subscribe({
            // The connections go into disposables, so the next preparePlayer stops these streams.
            disposables.add(playerStates.connect())
            disposables.add(timeUpdates.connect())

            audioPlayer.resume()
        }, {
            headerView.resetPlayer()
            handleErrors(it)
        })
        d.addTo(disposables)
    }

    private fun initPage() {
        // The page is initialised only once the bridge is ready. The ack value is ignored, and
        // only success or failure matters.
        bridgeView.ready.flatMap {
            val params = mapOf("content_html" to listenText.contentHtml, "seekable" to true)
            bridgeView.callAck<String>("unit_text_page.init", params)
        }.subscribe({
            hideSpinners()
        }, {
            showError(it)
        })
    }

    private fun setupListeners() {
        Timber.d("ListenText: %s", listenText.id)
        // Without a media URL the header is hidden, so its button cannot start playback.
        if (listenText.mediaUrl.isNullOrEmpty()) {
            headerView.visibility = View.GONE
        }
        headerView.bindListenText(listenText)


        bridgeView.bindStringHandler("unit_text.seek") {
            // The page sends JSON such as {"time": 12.5}. The player seeks to 12.5, the header
            // progress updates, and the time is echoed back to the page.
            val data = JsonUtils.fromJson(it, HashMap::class.java) as HashMap<*, *>

            val time = data["time"] as Double
            audioPlayer.seekTo(time)
            headerView.updateProgress(time, audioPlayer.getDuration())
            sendTimeUpdate(time)
        }


        initPage()
        // The first header click comes here. It disables the button until preparePlayer's prepare
        // finishes, then playback starts from the beginning.
        val onCallPreparePlayer = {
            headerView.controlButton.isEnabled = false
            preparePlayer()
        }
        endedAction = onCallPreparePlayer
    }
}
