/*
 * Shows a textbook listening page: it reads a UnitText and a Schoolbook from the launching intent,
 * opens an interactive page in a bridge view and plays the text's audio on demand. The header's
 * control button always runs whatever controlAction holds at that moment. It starts out as
 * startAction, which loads the audio, and player state changes then swap it to pause, resume or
 * restart. Player events and times are sent to the page as "unit_text_page.player" messages, and
 * the page can move the player through the "unit_text.seek" handler. All player subscriptions
 * share one CompositeDisposable, which is cleared at each new load.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import android.view.View
import com.ll100.base.annotation.ActivityLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.PlayerObservables
import com.ll100.leaf.utils.PlayerState
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.UnitText
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import java.util.HashMap

@ActivityLayout(R.layout.activity_study_listening)
class UnitTextActivity : BaseActivity() {

    /**
     * Assigned first in initialize; any read before that throws.
     */
    private lateinit var unitText: UnitText
    /**
     * Nullable, yet the start and end tracking calls use it with !!, so the intent must supply it.
     */
    private var schoolbook: Schoolbook? = null

    val headerView: StudyTextableHeader by b.a_2.a(this, R.id.homework_listen_text_header_view)
    val bridgeView: JsBridgeView by b.a_2.a(this, R.id.homework_listen_text_bridge_view)

    lateinit var audioPlayer: AudioPlayer

    private val disposables = CompositeDisposable()
    private var startAction: () -> Unit = {}
    /**
     * Reassigned by the playback state callbacks; the button reads its current value on every
     * click.
     */
    private var controlAction: () -> Unit = {}

    override fun initialize(savedInstanceState: Bundle?) {
        super.initialize(savedInstanceState)

        val intent = intent
        unitText = intent.getSerializableExtra("unitText") as UnitText
        // Both extras must be present, because these casts fail on a missing value.
        schoolbook = intent.extras.getSerializable("schoolbook") as Schoolbook

        showTitle("课本听力")
        showStatus("正在载入内容...")

        headerView.schoolbookTextView.text = "所属分类: 课本听力"
        // With no audio URL the header, and with it the control button, is hidden.
        if (unitText.audioUrl.isNullOrEmpty()) {
            headerView.visibility = View.GONE
        }

        audioPlayer = AudioPlayer()

        // The subscription calls controlAction() inside a lambda, so later reassignments take
        // effect without subscribing again.
        com.c.a.b.a_2.a(headerView.controlButton).subscribe { controlAction() }
        headerView.setup(unitText)
        headerView.setup(schoolbook!!)

        // The page sends JSON with a numeric "time". Updating the header and echoing a timeupdate
        // keeps both views in step even while paused.
        bridgeView.registerHandler("unit_text.seek") { message ->
            val data = JsonCodec.fromJson(message, HashMap::class.java) as HashMap<*, *>
            val time = data["time"] as Double
            audioPlayer.seekTo(time)
            headerView.onPlayerTimeUpdate(time, audioPlayer.getDuration())
            reportTimeUpdate(time)
        }

        initBridgePage(unitText)

        // Disables the button so a second load cannot start; doOnTerminate in loadAudio enables it
        // again.
        startAction = {
            getEventTracker().track("学生开始自学练习", schoolbook!!, unitText)
            headerView.controlButton.isEnabled = false
            loadAudio(unitText)
        }
        controlAction = {
            startAction()
        }

        f.a.a_2.a("UnitText: %s", unitText.id)
    }

    private fun loadAudio(unitText: UnitText) {
        // Disposes the previous load's subscriptions so that replays do not stack duplicate
        // listeners.
        disposables.clear()
        val events = PlayerObservables.stateChanges(audioPlayer, PlayerState.PLAYING, PlayerState.PAUSED, PlayerState.ENDED).c()
        val timeUpdate = PlayerObservables.timeUpdates(audioPlayer).c()
        bindPlaybackState(events, timeUpdate)
        bindBridgeEvents(events, timeUpdate)
        headerView.showWireframe()
        // Waits only for the first PREPARED state, then adds the stream subscriptions and plays.
        // The button is enabled again on success or failure, and the wait is set up before load is
        // called.
        disposables.add(PlayerObservables.stateChanges(audioPlayer, PlayerState.PREPARED).take(1).doOnTerminate { headerView.controlButton.isEnabled = true }.subscribe({
            disposables.add(events.f())
            disposables.add(timeUpdate.f())
            audioPlayer.play()
        }, { e ->
            headerView.hideWireframe()
            handleError(e)
        }))
        audioPlayer.load(unitText.audioUrl?.let { Uri.parse(it) })
    }

    /**
     * PLAYING makes the button pause, PAUSED makes it resume, and ENDED records completion and
     * makes it restart through startAction. A stream error also falls back to restart.
     */
    private fun bindPlaybackState(events: Observable<PlayerState>, timeUpdate: Observable<Double>) {
        disposables.add(timeUpdate.subscribe({ time -> headerView.onPlayerTimeUpdate(time, audioPlayer.getDuration()) }, TimeUpdateErrorHandler))
        disposables.add(events.subscribe({ state ->
            if (state === PlayerState.PLAYING) {
                headerView.showWireframe()
                controlAction = { audioPlayer.pause() }
            } else if (state === PlayerState.PAUSED) {
                headerView.showControlButton()
                controlAction = { audioPlayer.play() }
            } else if (state === PlayerState.ENDED) {
                headerView.hideWireframe()
                getEventTracker().track("学生完成自学练习", schoolbook!!, unitText)
                controlAction = {
                    startAction()
                }
            }
        }, {
            headerView.hideWireframe()
            controlAction = {
                startAction()
            }
        }))
    }

    private fun bindBridgeEvents(events: Observable<PlayerState>, timeUpdate: Observable<Double>) {
        // Sends "ended" to the page only for the first ENDED state of this load; errors are
        // ignored.
        disposables.add(events.filter(EndedEventFilter).take(1).subscribe({
            sendPlayerMessage(mapOf("target" to "player", "event" to "ended"))
        }, EndedErrorHandler))
        // The first time update of each load tells the page that playback is "playing"; every
        // update is also forwarded as a timeupdate.
        disposables.add(timeUpdate.take(1).subscribe {
            sendPlayerMessage(mapOf("target" to "player", "event" to "playing"))
        })
        disposables.add(timeUpdate.subscribe { time -> reportTimeUpdate(time) })
    }

    fun sendPlayerMessage(data: Map<String, Any>) {
        bridgeView.send("unit_text_page.player", data)
    }

    fun reportTimeUpdate(time: Double?) {
        // time!! throws on null; both callers pass a Double.
        sendPlayerMessage(mapOf("target" to "player", "event" to "timeupdate", "data" to time!!))
    }

    private fun initBridgePage(unitText: UnitText) {
        // Once the bridge is ready, sends the unit text with seekable=true to the page. Success
        // calls onPageReady and failure goes to reportError.
        bridgeView.ready().flatMap {
            val state = mapOf("unit_text" to unitText, "seekable" to true)
            bridgeView.call("unit_text_page.init", state)
        }.subscribe({ onPageReady() }, { e -> reportError(e) })
    }

    override fun onDestroy() {
        audioPlayer.release()
        super.onDestroy()
    }

    /**
     * Pausing here means playback resumes only when the user presses the control button again.
     */
    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * Swallows time update errors so that the header callback chain raises nothing.
     */
    private object TimeUpdateErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) { // nothing to do
        }
    }

    private object EndedErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) { // nothing to do
        }
    }

    /**
     * Passes only ENDED states, compared by identity.
     */
    private object EndedEventFilter : Predicate<PlayerState> {
        override fun test(event: PlayerState) = event === PlayerState.ENDED
    }

}
