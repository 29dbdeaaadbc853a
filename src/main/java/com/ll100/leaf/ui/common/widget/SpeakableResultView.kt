/*
 * Plays a list of audio segments back to back as one track, with a play/pause button, elapsed and
 * total time and a progress bar. The caller sets items, audioPlayer and onError before bind; the
 * first press runs prepare, which measures each distinct file's length, fills missing end times
 * and drops short enabled segments, then calls playCurrent. playCurrent seeks the shared player to
 * a segment's start and watches time updates until its end, when playNext advances or, after the
 * last segment, resets. The button's tag holds the state the show methods last set.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.PorterDuff
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.ui.common.testable.TestPaperPageFragment2
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.student_errorbag.AudioSegment
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.AudioPlayerState as PlayerState
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import viewbinding.bindView

class SpeakableResultView(context: Context) : LinearLayout(context) {
  /**
   * Must be set, with audioPlayer and onError, before bind's button is pressed; prepare replaces
   * it with a filtered list.
   */
  lateinit var items: List<AudioSegment>
  lateinit var audioPlayer: AudioPlayer
  lateinit var onError: (e: Throwable) -> Unit

  init {
    LayoutInflater.from(context).inflate(R.layout.view_speakable_result, this)
  }

  val controlButton: ImageButton by bindView(R.id.homework_textable_control)

  val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)

  val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)

  val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)

  /**
   * Position in items of the segment playing; playNext wraps it to 0 after the last one.
   */
  var itemIndex: Int = 0

  var prepared: Boolean = false

  /**
   * Recreated for every segment, since a disposed CompositeDisposable disposes anything added to
   * it afterwards.
   */
  var disposes = CompositeDisposable()

  fun bind(fragment: TestPaperPageFragment2?) {
    prepared = false

    updateProgress(0.0, 0.0)
    controlButton.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
    controlButton.setOnClickListener {
      val state = controlButton.tag
      when (state) {
        PlayerState.PLAYING -> audioPlayer.pause()
        PlayerState.PAUSED -> audioPlayer.play()
        // Makes this view the fragment's active listener, first setting the previous one back to
        // ready, and restarts from the first segment.
        PlayerState.PENDING -> {
          fragment?.uiListener?.showReady()
          fragment?.uiListener = this
          fragment?.uiListener?.itemIndex = 0
          fragment?.audioControlPanel?.resetPanel()
          fragment?.audioControlPanel?.lastCell = this

          // Durations are measured once per bind; later presses reuse the filtered items.
          if (prepared) {
            playCurrent()
          } else {
            prepare()
          }
        }
        else -> { }
      }
    }

    showReady()
  }

  fun prepare() {
    val urls = items.map { it.audioUrl }.distinct()
    val counter = BehaviorSubject.createDefault(1)
    // The counter lets the next url through only after the previous one has been measured
    Observable
      .zip(Observable.fromIterable(urls), counter, { URL, _: Any -> URL })
      .flatMap { URL ->
        val temporaryPlayer = AudioPlayer()
        // A separate player only reads the file's duration and is released straight away, leaving
        // audioPlayer untouched.
        temporaryPlayer.prepare(context, Uri.parse(URL.toString()))
          .map {
            val duration = temporaryPlayer.duration
            temporaryPlayer.release()
            counter.onNext(1)
            Pair(URL.toString(), duration)
          }
      }
      .reduce(HashMap<String, Double>(), { duration, pair ->
        duration[pair.first] = pair.second
        duration
      })
      .subscribe(
        { durationMap ->
          items.forEach {
            // A segment with no end time runs to the end of its file.
            if (it.endTime === null) it.endTime = durationMap[it.audioUrl]
          }
          // Enabled segments of 3 or less are dropped; for example an enabled 2.5 segment is
          // removed while a disabled one of any length stays.
          items = items.filter { it.duration > 3 || !it.enabled }
          prepared = true
          playCurrent()
        },
        onError
      )
  }

  fun playCurrent() {
    // With nothing left after filtering, report an error instead of indexing an empty list.
    if (items.isEmpty()) {
      onError(LeafException("您尚未做答该题"))
      return
    }
    audioPlayer.release()
    showPlaying()

    disposes.dispose()
    disposes = CompositeDisposable()

    val item = items[itemIndex]

    val events = AudioPlayerEvents.eventsOf(audioPlayer, PlayerState.PLAYING, PlayerState.PAUSED, PlayerState.ENDED).publish()
    val timeUpdates = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()
    disposes.add(timeUpdates.subscribe( {
      if (it >= item.endTime!!) {
        playNext()
      }

      val partCurrent = it - item.startTime
      // Elapsed time across segments: with segments lasting 5, 4 and 6 and the third playing 2
      // past its start, totalPast is 9, current 11 and total 15.
      val totalPast = items.takeWhile { it.id != item.id }.fold(0.0, { acc, item -> acc + item.duration })
      val current = partCurrent + totalPast

      val total = items.fold(0.0, { acc, item ->
        acc + (item.endTime!! - item.startTime)
      })
      updateProgress(current, total)
    }, IgnoreErrorConsumer))
    disposes.add(events.subscribe( {
      if (it === PlayerState.PLAYING) {
        showPlaying()
      } else if (it === PlayerState.PAUSED) {
        showPaused()
      } else if (it === PlayerState.ENDED || it === PlayerState.PENDING) {
        showReady()
      }
    }, { showReady() }))

    showPlaying()
    audioPlayer.prepare(context, Uri.parse(item.audioUrl))
      .map(AlwaysTrueFunction)
      .doFinally {
        controlButton.isEnabled = true
      }
      .subscribe({
        // Event streams are connected only once preparation succeeds, so playback state is not
        // reported before then; playback begins at the segment's start.
        disposes.add(events.connect())
        disposes.add(timeUpdates.connect())
        audioPlayer.seekTo(item.startTime)
        audioPlayer.play()
      }, {
        onError(it)
        showReady()
      })
      .addToComposite(disposes)
  }

  fun playNext() {
    disposes.dispose()
    disposes = CompositeDisposable()

    val newValue = itemIndex + 1
    // After the last segment the player is released and the view returns to ready at the first
    // segment.
    if (newValue > items.size - 1) {
      audioPlayer.release()
      itemIndex = 0
      showReady()
    } else {
      itemIndex = newValue
      playCurrent()
    }
  }

  fun showPlaying() {
    controlButton.tag = PlayerState.PLAYING
    controlButton.setImageResource(R.drawable.audio_pause_simple)
  }

  fun showPaused() {
    controlButton.tag = PlayerState.PAUSED
    controlButton.setImageResource(R.drawable.audio_resume_simple)
  }

  fun showReady() {
    controlButton.tag = PlayerState.PENDING
    updateProgress(0.0, 0.0)
    controlButton.setImageResource(R.drawable.audio_start_simple)
  }

  fun updateProgress(current: Double?, total: Double?) {
    currentTimeTextView.text = DateFormatUtils.instance.formatMinutesSeconds(current!!.toLong())
    totalTimeTextView.text = DateFormatUtils.instance.formatMinutesSeconds(total!!.toLong())
    // A total of zero avoids dividing by zero; otherwise 30 of 120 gives 25 percent.
    if (total.toInt() > 0) {
      val progress = (current / total * 100).toInt()
      progressBar.progress = progress
    } else {
      progressBar.progress = 0
    }
  }


}
