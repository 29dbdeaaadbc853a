/*
 * A RelativeLayout panel that plays one audio URL through an AudioPlayer, shows its state on a
 * control button, prompt text and progress bar, and reports playback events to a web page through
 * a JsBridgeView. bind must run first: it routes button clicks to currentAction and stores
 * replayAction, which starts playAudio. playAudio builds published state and time-update streams,
 * attaches several subscribers, and connects them only after the player is prepared. Each state
 * event swaps currentAction, so the same button pauses, resumes or replays.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import app.resources.ResourceIds
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.utils.GsonHelper
import io.reactivex.disposables.CompositeDisposable
import viewbinding.bindView

class ListenTextAudioPanel(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    val controlButton by bindView<ImageButton>(ResourceIds.homework_audio_control)
    val progressBar by bindView<ProgressBar>(ResourceIds.repeat_text_monitor_progress)
    val monitorPromptText by bindView<TextView>(ResourceIds.repeat_text_monitor_prompt)

    private val disposables = CompositeDisposable()
    /**
     * Set by bind to restart playback from the URL; it stays a no-op until then.
     */
    private var replayAction: (() -> Unit) = { }
    /**
     * What the control button runs on click; state events swap it between pause, play and replay.
     */
    private var currentAction: (() -> Unit) = { }

    init {
        LayoutInflater.from(context).inflate(R.layout.listen_text_audio_panel, this)
    }

    private fun playAudio(url: String, audioPlayer: AudioPlayer?, bridgeView: JsBridgeView, submitOnEnd: Boolean, reportFinished: () -> Unit) {
        // Dropping the previous subscriptions keeps a replay from stacking duplicate handlers and
        // JS events.
        disposables.clear()

        audioPlayer?.release()

        // publish lets the many subscribers below share one upstream subscription, and nothing is
        // emitted until connect.
        val states = AudioPlayerEvents.eventsOf(audioPlayer!!, AudioPlayerState.PLAYING, AudioPlayerState.PAUSED, AudioPlayerState.ENDED).publish()
        val timeUpdates = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()

        disposables.add(timeUpdates.subscribe({
            setProgressFraction(it, audioPlayer.duration)
        }, { }))

        disposables.add(states.subscribe({
            if (it == AudioPlayerState.PLAYING) {
                showPausePrompt()
                currentAction = { audioPlayer.pause() }
            } else if (it == AudioPlayerState.PAUSED) {
                showResumePrompt()
                currentAction = { audioPlayer.play() }
            } else if (it == AudioPlayerState.ENDED) {
                // reportFinished runs after ENDED whether or not submitOnEnd is set; only the
                // prompt and the replay action differ.
                if (submitOnEnd) {
                    showSubmitPrompt()
                } else {
                    showStartPrompt()
                    currentAction = { replayAction() }
                }
                reportFinished()
            }
        }, {
            showStartPrompt()
            currentAction = { replayAction() }
        }))

        // take(1) sends the page a single ended event for each playback.
        disposables.add(states.filter { event -> event == AudioPlayerState.ENDED }.take(1).subscribe({
            sendEvent(mapOf("target" to "player", "event" to "ended"), bridgeView)
        }, { }))

        // The first time update tells the page that playback has actually started.
        disposables.add(timeUpdates.take(1).subscribe {
            sendEvent(mapOf("target" to "player", "event" to "playing"), bridgeView)
        })

        disposables.add(timeUpdates.subscribe {
            sendTimeUpdate(it, bridgeView)
        })

        // The pause prompt is shown before preparation finishes, so the button reads as pausable
        // straight away.
        showPausePrompt()

        // doFinally re-enables the button that replayAction disabled, whether prepare succeeds or
        // fails.
        disposables.add(audioPlayer.prepare(context, Uri.parse(url)).doFinally { controlButton.isEnabled = true }.subscribe({
            // The published streams only start emitting once the audio is prepared
            disposables.add(states.connect())
            disposables.add(timeUpdates.connect())
            audioPlayer.play()
        }, {
            showStartPrompt()
        }))
    }

    private fun setProgressFraction(timeupdate: Double?, duration: Double) {
        // Progress is a percentage: a time of 30.0 with a duration of 120.0 gives 25. A null time
        // throws.
        progressBar.progress = (timeupdate!! / duration * 100).toInt()
    }

    fun sendEvent(data: Map<String, Any>, bridgeView: JsBridgeView) {
        // Every event goes to the single JS function unit_text_page.player, and the map's target
        // and event keys tell the page what happened.
        bridgeView.callJs("unit_text_page.player", data)
    }

    fun sendTimeUpdate(timeUpdate: Double?, bridgeView: JsBridgeView) {
        sendEvent(mapOf("target" to "player", "event" to "timeupdate", "data" to timeUpdate!!), bridgeView)
    }

    fun bind(url: String?, audioPlayer: AudioPlayer, bridgeView: JsBridgeView, submitOnEnd: Boolean, reportFinished: () -> Unit) {
        controlButton.setOnClickListener {
            currentAction()
        }

        // Lets the page seek. The payload must hold a time value that casts to Double, or the cast
        // throws.
        bridgeView.registerHandler("unit_text.seek") { data ->
            val content = GsonHelper.fromJson2(data, HashMap::class.java) as HashMap<*, *>
            val time = content["time"] as Double
            audioPlayer.seekTo(time)

            // Progress and the page are updated at once rather than waiting for the next time
            // update.
            setProgressFraction(time, audioPlayer.duration)
            sendTimeUpdate(time, bridgeView)
        }

        // The button stays disabled until prepare finishes, so repeated clicks cannot start
        // overlapping preparations.
        replayAction = {
            controlButton.isEnabled = false
            playAudio(url!!, audioPlayer, bridgeView, submitOnEnd, reportFinished)
        }
        // Before any playback, the first click starts the audio.
        currentAction = { replayAction() }
    }

    fun showStartPrompt() {
        progressBar.progress = 0
        monitorPromptText.text = "点击按钮开始播放"
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showResumePrompt() {
        monitorPromptText.text = "点击按钮继续播放"
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPausePrompt() {
        monitorPromptText.text = "点击按钮暂停播放"
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    fun showSubmitPrompt() {
        progressBar.progress = 0
        monitorPromptText.text = "请点击按钮提交成绩"
        controlButton.setImageResource(R.drawable.ic_arrow_up)
    }
}
