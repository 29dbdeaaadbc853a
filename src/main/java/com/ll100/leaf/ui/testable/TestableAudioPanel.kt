/*
 * Plays one audio clip per setup() inside a tappable panel that has a progress bar, a status line
 * and a control button. setup() stores a loader closure, and the first tap runs playAudio().
 * playAudio() subscribes to the player's state and time streams, then prepares the clip and plays
 * it. Each state event swaps the single click action between pause, play and reload, so one button
 * handles all three.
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

import androidx.core.content.ContextCompat

import com.ll100.bang_talk.R

import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState

import io.reactivex.disposables.CompositeDisposable

import viewbinding.bindView

class TestableAudioPanel : RelativeLayout {
  val controlButton: ImageButton by bindView(R.id.homework_audio_control)
  val progressBar: ProgressBar by bindView(R.id.repeat_text_monitor_progress)
  val statusTextView: TextView by bindView(R.id.status_text)

  var audioPlayer: AudioPlayer = AudioPlayer()

  /**
   * Holds the current clip's subscriptions and stream connections. It is cleared at the start of
   * each playAudio(), so a reload drops the previous clip's listeners.
   */
  private val disposables: CompositeDisposable = CompositeDisposable()
  // Loads and plays the audio set in setup()
  private var readAudioAction: () -> Unit = {}
  // Runs on click; switched with the player state
  private var playAudioAction: () -> Unit = {}

  constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {
    LayoutInflater.from(context).inflate(R.layout.panel_audio_testable, this)
    controlButton.background = ContextCompat.getDrawable(context!!, R.drawable.audio_start)
  }

  private fun playAudio(uri: Uri) {
    disposables.clear()

    // Both streams are published, so the subscribers attach first and nothing flows until
    // connect() runs after a successful prepare. The connections also go into disposables, so the
    // next clear() ends them.
    val statesEvents = AudioPlayerEvents.eventsOf(audioPlayer, AudioPlayerState.PLAYING, AudioPlayerState.PAUSED, AudioPlayerState.ENDED)
      .publish()
    val progressEvents = AudioPlayerEvents.timeUpdates(audioPlayer)
      .publish()
    disposables.add(progressEvents.subscribe({ progressBar.progress = (it / audioPlayer.duration * 100).toInt() }, { }))
    // A stream error is handled like an end: the panel resets and the next tap reloads the clip.
    disposables.add(statesEvents.subscribe({
      when (it) {
        AudioPlayerState.PLAYING -> {
          showPlayingState()
          playAudioAction = { audioPlayer.pause() }
        }
        AudioPlayerState.PAUSED -> {
          showPausedState()
          playAudioAction = { audioPlayer.play() }
        }
        AudioPlayerState.ENDED -> {
          showEndedState()
          // After the end, a tap reloads the clip from its URL rather than replaying the prepared
          // one.
          playAudioAction = { readAudioAction() }
        }
        else -> {}
      }
      Unit
    }, { showEndedState(); playAudioAction = { readAudioAction() } }))


    // The playing look shows while the clip is still being prepared. A failed prepare switches to
    // the ended look.
    showPlayingState()
    disposables.add(audioPlayer.prepare(context, uri)
      .subscribe({ disposables.add(statesEvents.connect()); disposables.add(progressEvents.connect()); audioPlayer.play() }, { showEndedState() })
    )
  }

  private fun showEndedState() {
    progressBar.progress = 0
    statusTextView.text = "点击按钮播放录音"
    controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start)
    // The private show*State methods also record the state in the button's tag. The public ones
    // below change only the text and the icon.
    controlButton.tag = AudioPlayerState.ENDED
  }


  private fun showPausedState() {
    statusTextView.text = "点击继续播放录音"
    controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_resume)
    controlButton.tag = AudioPlayerState.PAUSED
  }

  private fun showPlayingState() {
    statusTextView.text = "点击暂停播放录音"
    controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_pause)
    controlButton.tag = AudioPlayerState.PLAYING
  }

  fun showStartState() {
    progressBar.progress = 0
    statusTextView.text = "点击开始播放录音"
    controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start)
  }

  fun showResumeState() {
    statusTextView.text = "点击继续播放录音"
    controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_resume)
  }

  fun showPauseState() {
    statusTextView.text = "点击暂停播放录音"
    controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_pause)
  }

  fun updateProgress(current: Double?, total: Double?) {
    // Both values must be non-null. For example, 30.0 of 120.0 gives 25. With a total of 0.0, as
    // in setup(), 0.0/0.0 is NaN, and toInt() turns NaN into 0.
    progressBar.progress = (current!! / total!! * 100).toInt()
  }

  fun setup(audioUrl: String) {
    // Releasing first stops any clip from an earlier setup() before the new URL is wired.
    audioPlayer.release()
    showStartState()
    updateProgress(0.0, 0.0)
    controlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start)
    // The listener is on the panel and its button, so a tap anywhere in it toggles playback.
    setOnClickListener { playAudioAction() }
    controlButton.setOnClickListener { playAudioAction() }
    // The URL is captured here, but nothing loads until the first tap.
    readAudioAction = { playAudio(Uri.parse(audioUrl)) }
    playAudioAction = { readAudioAction() }
  }
}
