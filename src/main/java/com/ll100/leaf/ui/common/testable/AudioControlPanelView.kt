/*
 * Drives an audio playback panel for one question suite, using a player it shares with the
 * presenter. bind wires the panel to that player, shows a media-source link when the suite detail
 * has text for it, and sets up the play button. The button's tag holds the panel's own view of the
 * playback state, and that tag decides whether a click pauses, resumes or starts over. Starting
 * over goes through preparePlayback, which attaches to the player's state and time streams before
 * connecting them, then plays once prepare succeeds. Time updates go to updateProgress, which
 * refreshes the labels and the bar and passes progress on to an optional listener.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.PorterDuff
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerException
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.utils.DateFormatUtils
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import viewbinding.bindView

class AudioControlPanelView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
  val currentTimeTextView by bindView<TextView>(R.id.study_textable_current_time)
  val totalTimeTextView by bindView<TextView>(R.id.study_textable_total_time)
  val audioControlImageButton by bindView<ImageButton>(R.id.homework_textable_control)
  val progressBar by bindView<ProgressBar>(R.id.homework_textable_progress)
  val mediaSourceLayout by bindView<LinearLayout>(R.id.media_source_layout)
  val mediaSourceDetailDialog = SuiteDetailDialog(context)

  /**
   * The view must be inflated inside an AppActivity; with any other context this cast throws at
   * construction.
   */
  private val host = context as AppActivity
  lateinit var audioPlayer: AudioPlayer
  lateinit var suite: QuestionSuite
  lateinit var presenter: AnswerInputManager
  var lastCell: SpeakableResultView? = null

  private var progressListener: PlaybackListener? = null
  /**
   * Holds the current playback's subscriptions; preparePlayback clears it first so streams from an
   * earlier playback stop touching the panel.
   */
  private val disposables = CompositeDisposable()

  init {
    LayoutInflater.from(context).inflate(R.layout.homework_audio_control_panel, this)
  }

  fun reset() {
    audioPlayer.release()
    audioPlayer.state = AudioPlayerState.PENDING
  }

  @Throws(AudioPlayerException::class)
  fun bind(audioSuite: QuestionSuite, presenter: AnswerInputManager) {
    val mediaUrl = audioSuite.mediaUrl

    this.suite = audioSuite
    this.presenter = presenter

    val sheetRepo = presenter.sheetRepo
    audioPlayer = presenter.player

    mediaSourceDetailDialog.setCancelable(false)

    val detail = sheetRepo?.findSuiteDetail(audioSuite)
    // A null repository, a missing detail, or a null or empty formatted source all hide the link.
    if (detail == null || detail.formattedMediaSource == null || detail.formattedMediaSource.isEmpty()) {
      mediaSourceLayout.visibility = View.GONE
    } else {
      mediaSourceLayout.visibility = View.VISIBLE
      mediaSourceLayout.setOnClickListener {
        mediaSourceDetailDialog.show()
        mediaSourceDetailDialog.renderContent(detail.formattedMediaSource, -1)
      }
    }


    showPendingControls()

    // 动态更改播放按钮颜色
    audioControlImageButton.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)

    audioControlImageButton.setOnClickListener {
      // The tag, not the player, picks the action: PLAYING pauses, PAUSED resumes, and ENDED or
      // PENDING starts again from the URL; any other tag does nothing.
      val tag = audioControlImageButton.getTag()
      if (tag == AudioPlayerState.PLAYING) {
        showPausedControls()
        audioPlayer.pause()
      } else if (tag == AudioPlayerState.PAUSED) {
        showPlayingControls()
        audioPlayer.play()
      } else if (tag == AudioPlayerState.ENDED || tag == AudioPlayerState.PENDING) {
        lastCell?.showReady()
        lastCell?.itemIndex = 0

        showPlayingControls()
        // The main-thread scheduler runs preparePlayback on the UI thread, which it needs because
        // it updates views.
        Observable.just(mediaUrl).observeOn(AndroidSchedulers.mainThread()).subscribe { preparePlayback(it) }
      }
    }

    // The player is shared, so only a different URL releases it and clears progress; binding the
    // same suite again leaves the current playback running.
    if (mediaUrl != audioPlayer.audioUrl) {
      reset()
      resetPlayback()
    }
  }

  private fun preparePlayback(mediaUrl: String?) {
    audioPlayer.release()
    disposables.clear()

    // A suite duration, when set, caps playback: with 30.0, the first time update past 30 stops
    // the player and resets the panel.
    val limitTime: Double? = suite.mediaDuration?.toDouble()

    // publish() holds back events until connect(), which runs only after prepare succeeds, so both
    // subscribers are attached before anything is emitted.
    val playingPromise = AudioPlayerEvents.eventsOf(
      audioPlayer,
      AudioPlayerState.PLAYING,
      AudioPlayerState.PAUSED,
      AudioPlayerState.ENDED
    )
      .publish()

    val progressPromise = AudioPlayerEvents.timeUpdates(audioPlayer).publish()

    disposables.add(
      progressPromise
        .subscribe({ t ->
          if (limitTime != null && t > limitTime) {
            audioPlayer.stop()
            resetPanel()
          } else {
            // Without a suite duration, the player's own duration is shown as the total.
            val duration: Double = suite.mediaDuration?.toDouble() ?: audioPlayer.duration
            updateProgress(t, duration)
          }
        }, {})
    )

    disposables.add(
      playingPromise
        .subscribe({ event ->
          if (event == AudioPlayerState.PLAYING) {
            showPlayingControls()
          } else if (event == AudioPlayerState.PAUSED) {
            showPausedControls()
          } else if (event == AudioPlayerState.ENDED || event == AudioPlayerState.PENDING) {
            showPendingControls()
          }
        }, {})
    )

    audioPlayer.prepare(context, mediaUrl?.let { Uri.parse(it) })
      .doFinally { audioControlImageButton.isEnabled = true }.subscribe({
        // The button is disabled here and enabled again by doFinally once the prepare stream ends,
        // whether it succeeded or failed.
        audioControlImageButton.isEnabled = false
        disposables.add(playingPromise.connect())
        disposables.add(progressPromise.connect())
        audioPlayer.play()

      }, {
        // A failed prepare puts the panel back in its start state.
        resetPanel()
      }).also { addToComposite(it, disposables) }
  }

  public fun resetPanel() {
    resetProgress()
    showPendingControls()
  }

  private fun resetPlayback() {
    resetProgress()
    audioPlayer.release()
    progressListener?.onReset()
  }

  public fun showPausedControls() {
    audioControlImageButton.setTag(AudioPlayerState.PAUSED)
    audioControlImageButton.setImageResource(R.drawable.audio_resume_simple)
  }

  public fun showPendingControls() {
    audioControlImageButton.setTag(AudioPlayerState.PENDING)
    audioControlImageButton.setImageResource(R.drawable.audio_start_simple)
  }

  public fun showPlayingControls() {
    audioControlImageButton.setTag(AudioPlayerState.PLAYING)
    audioControlImageButton.setImageResource(R.drawable.audio_pause_simple)
  }

  public fun updateProgress(
    currentProgress: Double?,
    duration: Double?
  ) {
    currentTimeTextView.setText(DateFormatUtils.formatMinutesSeconds(currentProgress!!.toLong()))
    totalTimeTextView.setText(DateFormatUtils.formatMinutesSeconds(duration!!.toLong()))
    // Both arguments must be non-null, since the !! above throws otherwise. For example, 15.0 of
    // 60.0 gives a bar of 25. A duration below 1 truncates to 0 and leaves the bar at 0, which
    // also avoids dividing by zero.
    if (duration.toInt() > 0) {
      val percent = (currentProgress / duration) * 100
      progressBar.progress = percent.toInt()
    } else {
      progressBar.progress = 0
    }
    progressListener?.onProgress(currentProgress)
  }

  public fun resetProgress() {
    // Shows zero on both labels and an empty bar, and still reports 0.0 to the listener.
    updateProgress(0.0, 0.0)
  }

  interface PlaybackListener {
    fun onReset()
    fun onProgress(progress: Double)
  }

}
