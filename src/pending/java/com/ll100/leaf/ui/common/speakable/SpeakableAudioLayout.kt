/*
 * Wraps an AudioPlayer in a compound view that plays one audio URL with a single toggle button, a
 * progress bar, a prompt and current and total time labels. setup must run before the button is
 * used: it builds a fresh player and makes the first click start playback. play subscribes to the
 * player's state and time streams, and each state change swaps controlAction so the same button
 * pauses, resumes or restarts. The button's tag mirrors the state being shown, and resetState
 * returns the view to its starting look when playback ends or fails, or when the view is detached.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.addTo
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import com.ll100.leaf.utils.TimeFormatter

class SpeakableAudioLayout(
    context: Context,
    attrs: AttributeSet
) : RelativeLayout(context, attrs) {
    /**
     * A new player is created on each setup call; releasePlayback checks isInitialized because the
     * view can be detached before setup ever ran.
     */
    lateinit var audioPlayer: AudioPlayer
    private val disposables = d.a.o.a_2()

    val evaluatorControlButton: ImageButton
        get() = findViewById(R.id.homework_textable_control)
    val evaluatorProgress: ProgressBar
        get() = findViewById(R.id.homework_textable_progress)
    val evaluatorPrompt: TextView
        get() = findViewById(R.id.audio_layout_title)
    val totalTimeTextView: TextView
        get() = findViewById(R.id.study_textable_total_time)
    val currentTimeTextView: TextView
        get() = findViewById(R.id.study_textable_current_time)

    /**
     * restartAction holds the full start sequence for the current URL, while controlAction is what
     * a click runs and is reassigned on each state change; both do nothing until setup.
     */
    private var restartAction: () -> Unit = {}
    private var controlAction: () -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_speakable_audio, this)
    }

    fun setup(audioUrl: String) {
        // Tears down the previous player's subscriptions and pauses it before it is replaced, so a
        // reused view does not keep an old stream updating the labels.
        releasePlayback()
        resetState()
        audioPlayer = AudioPlayer()

        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start_simple)
        evaluatorControlButton.setOnClickListener { controlAction() }

        // The button stays disabled from the click until prepare finishes or fails, which blocks a
        // second start while the audio loads.
        restartAction = {
            evaluatorControlButton.isEnabled = false
            val uri = Uri.parse(audioUrl)
            play(uri)
        }

        controlAction = { restartAction() }
    }

    override fun onDetachedFromWindow() {
        releasePlayback()
        resetState()
        // Restores the start behaviour so a re-attached view plays from the beginning; the player
        // is kept, so setup need not be called again.
        controlAction = { restartAction() }
        super.onDetachedFromWindow()
    }

    private fun releasePlayback() {
        disposables.b()
        evaluatorControlButton.isEnabled = true
        if (this::audioPlayer.isInitialized) {
            audioPlayer.pause()
        }
    }

    private fun showPaused() {
        evaluatorPrompt.text = "点击继续播放"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_resume_simple)
        evaluatorControlButton.tag = PlaybackState.PAUSED
    }

    private fun showPlaying() {
        evaluatorPrompt.text = "正在播放录音"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_pause_simple)
        evaluatorControlButton.tag = PlaybackState.PLAYING
    }

    private fun play(uri: Uri) {
        disposables.b()

        // Both streams are created here but wired up only after prepare; the state stream is
        // limited to the three states handled below.
        val playerEvents = PlayerEvents.stateChanges(audioPlayer, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED).b()
        val timeEvents = PlayerEvents.timeUpdates(audioPlayer).b()

        val timeEventsObservable = timeEvents.a(
            d.a.p.d_2<Double> { currentMillis ->
                currentTimeTextView.text = TimeFormatter.format(currentMillis.toLong())
                totalTimeTextView.text = TimeFormatter.format(audioPlayer.duration().toLong())
                // Progress is a percentage of the clip, e.g. 1500 ms played of 6000 ms gives 100 *
                // 0.25 = 25.
                evaluatorProgress.progress = (100 * (currentMillis / audioPlayer.duration())).toInt()
            }, NoOpErrorConsumer)
        timeEventsObservable.addTo(disposables)

        val playerEventsObservable = playerEvents.a(
            d.a.p.d_2<PlaybackState> { state ->
                when {
                    // Each branch updates the look and sets what the next click does: pause while
                    // playing, resume while paused, start over after the end.
                    state === PlaybackState.PLAYING -> {
                        showPlaying()
                        controlAction = { audioPlayer.pause() }
                    }
                    state === PlaybackState.PAUSED -> {
                        showPaused()
                        controlAction = { audioPlayer.play() }
                    }
                    state === PlaybackState.ENDED -> {
                        resetState()
                        controlAction = { restartAction() }
                    }
                }
            },
            d.a.p.d_2<Throwable> {
                // A failing state stream resets the view and lets the next click start again from
                // the beginning.
                resetState()
                controlAction = { restartAction() }
            }
        )
        playerEventsObservable.addTo(disposables)

        // The playing look is shown at once, before the audio is ready.
        showPlaying()

        // Both event streams are connected only once the audio has been prepared.
        audioPlayer.prepare(uri)
            .a(d.a.p.a_2 { evaluatorControlButton.isEnabled = true })
            .a(d.a.p.d_2<Any> {
                disposables.b(playerEvents.h())
                disposables.b(timeEvents.h())
                // Playback starts only after both streams are connected, so the first PLAYING
                // event and time updates reach the handlers.
                audioPlayer.play()
            }, d.a.p.d_2<Throwable> {
                // A prepare failure only resets the view; controlAction is not changed here.
                resetState()
            })
            .addTo(disposables)
    }

    private fun resetState() {
        evaluatorProgress.progress = 0
        currentTimeTextView.text = TimeFormatter.format(0)
        evaluatorPrompt.text = "点击按钮播放录音"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start_simple)
        // The ENDED tag marks the idle state, matching the start icon.
        evaluatorControlButton.tag = PlaybackState.ENDED
    }

    /**
     * Used for time updates, so an error on that stream is ignored and leaves the view as it is.
     */
    private object NoOpErrorConsumer : d.a.p.d_2<Throwable> {
        override fun a(t: Throwable) {}
    }
}
