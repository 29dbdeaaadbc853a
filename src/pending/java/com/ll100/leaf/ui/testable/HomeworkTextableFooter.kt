/*
 * Drives the footer of a homework text page: a start button, then a homework area that shows
 * either an audio player or a reference notice, depending on whether an audio URL is given. play
 * wires the control button and a page seek handler, then arms onRetry so that the first click
 * loads the audio through setupAudioPlayer. That setup subscribes to the player's state and time
 * streams. It updates the icon, progress bar and time labels, and forwards playing, ended and
 * timeupdate events to the web page over the bridge. The click action is held in onFinished, which
 * each state change replaces, and every subscription is collected in disposables.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import c.k.b.R
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonUtils
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEventStreams
import com.ll100.leaf.utils.SpentTimeHolder
import com.ll100.leaf.utils.TimeFormatter
import d.a.o.b_2
import d.a.p.d_2
import d.a.p.j_2
import f.a_2
import java.util.HashMap

class HomeworkTextableFooter(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), SpentTimeHolder {
    val startButton by a_2.a<TextView>(this, R.id.start_button)

    val submitButton by a_2.a<Button>(this, R.id.submit_homework_button)

    val referenceTextView by a_2.a<TextView>(this, R.id.reference_notice)

    val playerLayout by a_2.a<RelativeLayout>(this, R.id.player_layout)
    val controlButton by a_2.a<ImageButton>(this, R.id.study_textable_control)
    val progressBar by a_2.a<ProgressBar>(this, R.id.homework_textable_progress)
    val currentTextview by a_2.a<TextView>(this, R.id.study_textable_current_time)
    val durationTextView by a_2.a<TextView>(this, R.id.study_textable_total_time)
    val homeworkLayout by a_2.a<RelativeLayout>(this, R.id.homework_layout)
    override var spentTime: Long? = null
    override var spentTimeInterval: b_2? = null

    /**
     * Inflates the layout with this view as its parent, which supplies the child ids that the view
     * properties above look up.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.button_homework_textable_start, this)
    }

    /**
     * showStartState and showHomeworkState are mirror images: exactly one of the start button and
     * the homework layout is visible after either call.
     */
    fun showStartState() {
        startButton.visibility = View.VISIBLE
        homeworkLayout.visibility = View.GONE
    }

    fun showPauseIcon() {
        controlButton.setImageResource(R.drawable.audio_pause)
    }

    fun showHomeworkState() {
        startButton.visibility = View.GONE
        homeworkLayout.visibility = View.VISIBLE
    }

    /**
     * Used by play when there is no audio URL, so only the reference notice is shown.
     */
    fun showReferenceState() {
        playerLayout.visibility = View.GONE
        referenceTextView.visibility = View.VISIBLE
    }

    override fun onReset() {

    }

    fun showResumeIcon() {
        controlButton.setImageResource(R.drawable.audio_resume)
    }

    fun play(url: String?, player: AudioPlayer, bridgeView: JsBridgeView, onDone: () -> Unit = DefaultDoneAction) {
        if (url == null) {
            showReferenceState()
            return
        }

        playerLayout.visibility = View.VISIBLE
        referenceTextView.visibility = View.GONE
        // The lambda reads onFinished at each click, so it runs whichever action the latest state
        // change assigned, not the one in place now.
        controlButton.setOnClickListener { onFinished() }
        // The page asks the player to jump to a position given in seconds
        bridgeView.register("unit_text.seek") { param ->
            val data = JsonUtils.fromJson(param, HashMap::class.java) as HashMap<*, *>
            val time = data["time"] as Double

            // After seeking, the progress bar is redrawn and the new time is echoed back to the
            // page as a timeupdate event.
            player.seekTo(time)
            updateProgress(time, player.duration())
            sendTimeUpdate(time, bridgeView)
        }

        // Disables the button so repeated clicks cannot start overlapping loads; the load chain in
        // setupAudioPlayer sets it enabled again.
        onRetry = {
            controlButton.isEnabled = false
            setupAudioPlayer(url, player, bridgeView, onDone)
        }
        // Until any playback state arrives, a click starts loading the audio.
        onFinished = { onRetry() }
    }

    private object DefaultDoneAction: () -> Unit {
        override fun invoke() {
            
        }
    }

    private object DefaultRetryAction: () -> Unit {
        override fun invoke() {

        }
    }

    private object DefaultFinishedAction: () -> Unit {
        override fun invoke() {

        }
    }

    private object IgnoreDoubleError: d_2<Throwable> {
        override fun a(e: Throwable) {

        }
    }

    private object IgnoreEndedError: d_2<Throwable> {
        override fun a(e: Throwable) {

        }

    }

    /**
     * Runs on every retry, so the player is released and the streams are rebuilt from scratch each
     * time.
     */
    private fun setupAudioPlayer(url: String, player: AudioPlayer, bridgeView: JsBridgeView, onDone: () -> Unit) {
        disposables.b()

        player.release()

        val events = PlayerEventStreams.stateChanges(player, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED).b()
        val times = PlayerEventStreams.timeUpdates(player).b()

        disposables.b(times.a(d_2 { time ->
            updateProgress(time, player.duration())
        }, IgnoreDoubleError))

        // The control button's action follows the current playback state
        disposables.b(events
            .a(d_2<PlaybackState> {
                // While PLAYING a click calls player.onPlaying, and while PAUSED it calls
                // player.onPaused; the icon shows the opposite action.
                when (it) {
                    PlaybackState.PLAYING -> {
                        showPauseIcon()
                        onFinished = { player.onPlaying() }
                    }
                    PlaybackState.PAUSED -> {
                        showResumeIcon()
                        onFinished = { player.onPaused() }
                    }
                    // On ENDED the bar resets and onDone runs, and the next click reloads the
                    // audio through onRetry.
                    PlaybackState.ENDED -> {
                        reset()
                        onDone()
                        onFinished = { onRetry() }
                    }
                }
            }, { _ ->
                reset()
                onFinished = { onRetry() }
            }))

        // Only ENDED states pass EndedEventFilter, so the page receives an ended event only when
        // playback finishes.
        disposables.b(events
            .a(EndedEventFilter)
            .a(1L)
            .a(d_2 {
                sendToBridge(mapOf(
                    "target" to "player",
                    "event" to "ended"
                ), bridgeView)
            }, IgnoreEndedError))
        disposables.b(times
            .a(1L)
            .c(d_2 {
                sendToBridge(mapOf(
                    "target" to "player",
                    "event" to "playing"
                ), bridgeView)
            }))
        disposables.b(times.c(d_2 { time ->
            sendTimeUpdate(time, bridgeView)
        }))

        // The pause icon is shown before loading finishes, while the button is still disabled.
        showPauseIcon()

        // Once the audio is loaded, connect the shared event streams and start playing
        disposables.b(player.load(Uri.parse(url))
            .a(d.a.p.a_2 { controlButton.isEnabled = true })
            .a(d_2 {
                disposables.b(events.h())
                disposables.b(times.h())
            
                player.onPaused()
            }, d_2 {
                // A failed load clears the progress bar and shows the start icon again.
                reset()
            }))
    }

    /**
     * Shared by the ENDED state, stream errors and load failures.
     */
    fun reset() {
        progressBar.progress = 0
        controlButton.setImageResource(R.drawable.audio_start)
    }

    /**
     * Every message goes out on the unit_text_page.player channel, with target set to player.
     */
    fun sendToBridge(data: Map<String, Any?>, bridgeView: JsBridgeView) {
        bridgeView.send("unit_text_page.player", data)
    }

    fun sendTimeUpdate(time: Double?, bridgeView: JsBridgeView) {
        sendToBridge(mapOf(
            "target" to "player",
            "event" to "timeupdate",
            "data" to time!!
        ), bridgeView)
    }

    /**
     * Example: time 30.7 and duration 120 give 30.7 / 120 * 100 = 25.58, so the progress is 25,
     * and toLong truncates the current time to 30 before it is formatted.
     */
    private fun updateProgress(time: Double?, duration: Double) {
        progressBar.progress = (time!! / duration * 100).toInt()
        currentTextview.text = TimeFormatter.format(time.toLong())
        durationTextView.text = TimeFormatter.format(duration.toLong())
    }

    private object EndedEventFilter: j_2<PlaybackState> {
        override fun b(event: PlaybackState): Boolean {
            return event == PlaybackState.ENDED
        }

    }
    /**
     * Both actions are no-ops until play assigns them.
     */
    private var onRetry: () -> Unit = DefaultRetryAction
    private var onFinished: () -> Unit = DefaultFinishedAction
    private val disposables = d.a.o.a_2()
}
