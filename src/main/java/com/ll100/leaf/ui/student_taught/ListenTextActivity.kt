/*
 * Shows a courseware's listening text and plays its audio, mirroring player activity into a
 * JavaScript page. onSessionReady reads the courseware and schoolbook from bucket, creates the
 * player and starts the first refresh. onRefresh loads the MediaCourseware and hands it to
 * initPlayback, which resets the player and starts the bridge page with the text's HTML. Each tap
 * on the audio panel runs pendingAction, a lambda that bindPlaybackState replaces as the player
 * reports PLAYING, PAUSED or ENDED. playAudio builds the shared event streams and keeps every
 * subscription in disposables2, clearing it first so that only one playback's listeners stay live.
 */
package com.ll100.leaf.ui.student_taught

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
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.request.StudentListenTextRequest
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.utils.GsonHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import viewbinding.bindView
import timber.log.Timber

@Version(R.layout.activity_study_listening)
class ListenTextActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

  val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
  val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
  val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
  val dividerView: View by bindView(R.id.divider_view)
  val scrollView: NestedScrollView by bindView(R.id.scroll_view)
  val partitionNameText: TextView by bindView(R.id.secondary_title)

  /**
   * Holds only the current playback's subscriptions, because playAudio clears it before binding
   * new streams.
   */
  val disposables2 = CompositeDisposable()

  lateinit var schoolbook: Schoolbook
  lateinit var courseware: Courseware2
  lateinit var audioPlayer: AudioPlayer
  // Fallback tap action once playback has stopped
  private var idleAction: () -> Unit = {}
  // Invoked when the audio panel is tapped; replaced as the playback state changes
  private var pendingAction: () -> Unit = {}

  lateinit var listenText: MediaCourseware

  /**
   * Waits for the web view to load within its timeout, then calls unit_text_page.init. Success
   * closes the loading dialog, and failure shows the error and closes the screen.
   */
  private fun setupBridge() {
    bridgeView.loadWithTimeout()
      .flatMap {
        val params = mapOf(
          "content_html" to listenText.contentHtml,
          "seekable" to true
        )
        bridgeView.callJsForResult("unit_text_page.init", params)
      }
      .subscribe(
        {
          dismissDialog()
        },
        {
          showErrorAndFinish(it)
        })

    bridgeView.registerHandler("unit_text.seek") { data ->
      val params = GsonHelper.instance.fromJson2(data, HashMap::class.java) as HashMap<*, *>
      val time = params["time"] as Double
      audioPlayer.seekTo(time)
      // Echoes the new position back at once, so the page updates without waiting for the next
      // player tick.
      sendTimeUpdate(time)
    }
  }

  private fun initPlayback() {
    // Releasing first keeps a refresh from leaving the previous audio running under the new
    // content.
    audioPlayer.release()
    audioPanel.showStartState()
    setupBridge()
    // Without a media URL the panel is hidden, so no tap can reach playAudio.
    if (listenText.mediaUrl.isNullOrEmpty()) {
      audioPanel.visibility = View.GONE
    } else {
      audioPanel.visibility = View.VISIBLE
    }

    // The first tap after content loads starts playback.
    pendingAction = { playAudio() }
    Timber.d("ListenText: %s", listenText.id)
  }

  fun playAudio() {
    disposables2.clear()

    // publish() makes both streams connectable, so every subscriber in the two bind methods is
    // attached before any event flows.
    val playerEvents = AudioPlayerEvents.eventsOf(audioPlayer,
      AudioPlayerState.PLAYING,
      AudioPlayerState.PAUSED,
      AudioPlayerState.ENDED
    ).publish()
    val timeUpdatesUntilEnded = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()

    bindPlaybackState(playerEvents, timeUpdatesUntilEnded)
    bindPlayerEvents(playerEvents, timeUpdatesUntilEnded)

    audioPanel.showPauseState()
    val mediaUri = listenText.mediaUrl?.let { Uri.parse(it) }
    val subscription = audioPlayer.prepare(this, mediaUri)
      .doFinally {
        audioPanel.controlButton.isEnabled = true
      }
      .subscribe(
        {
          // Connects only after the player is prepared and all listeners are bound, then starts
          // playing.
          disposables2.add(playerEvents.connect())
          disposables2.add(timeUpdatesUntilEnded.connect())
          audioPlayer.play()
        },
        {
          audioPanel.showStartState()
          showError(it)
        }
      )
    subscription.addToComposite(disposables2)
  }

  fun sendPlayerEvent(data: Map<String, Any>) {
    bridgeView.callJs("unit_text_page.player", data)
  }

  /**
   * The time must be non-null, because the !! throws on null before anything is sent.
   */
  fun sendTimeUpdate(time: Double?) {
    val data = mapOf<String, Any>(
      "target" to "player",
      "event" to "timeupdate",
      "data" to time!!
    )
    sendPlayerEvent(data)
  }

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    courseware = bucket.get<Courseware2>("courseware")
    schoolbook = bucket.get<Schoolbook>("schoolbook")

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    setToolbarTitle(courseware.name)

    // listOfNotNull drops a null subhead, so the title is "课本听力" alone or "课本听力 - <subhead>".
    partitionNameText.text = listOfNotNull("课本听力", courseware.subhead).joinToString(" - ")

    headerView.showUnrecordedTimes()
    headerView.bindCourseware(courseware)
    headerView.detailTextView.setOnClickListener {
      val dialog = TestableDetailDialog(this@ListenTextActivity, courseware, schoolbook)
      dialog.show()
    }

    audioPlayer = AudioPlayer()
    audioPanel.controlButton.isEnabled = true
    // Tapping calls through pendingAction, so reassigning it changes behaviour without registering
    // a new listener.
    audioPanel.setOnClickListener { pendingAction() }
    // Until content loads, a tap falls back to idleAction.
    pendingAction = { idleAction() }
    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting defers the call until the layout is ready. onRefresh is called directly because
    // setting isRefreshing in code does not fire the listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }

    // Pull-to-refresh works only at the very top. Any downward scroll disables it and shows the
    // divider.
    scrollView.setOnScrollChangeListener(
      NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
        if (scrollY > 0) {
          swipeRefreshLayout.isEnabled = false
          dividerView.visibility = View.VISIBLE
        } else {
          swipeRefreshLayout.isEnabled = true
          dividerView.visibility = View.GONE
        }
      }
    )
  }

  override fun onDestroy() {
    audioPlayer.release()
    super.onDestroy()
  }

  override fun onPause() {
    // Pausing here stops audio when the screen leaves the foreground. The PAUSED event then
    // switches the panel to its resume state.
    audioPlayer.pause()
    super.onPause()
  }

  override fun onRefresh() {
    showProgressDialog("正在载入内容...")

    val request = StudentListenTextRequest().apply {
      setListenTextPath()
      setToken(courseware.token)
    }
    request(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally {
        dismissDialog()
        swipeRefreshLayout.isRefreshing = false
      }
      .subscribe(
        {
          listenText = it
          initPlayback()
        },
        {
          showError(it)
        }
      )
  }

  /**
   * Lets only the ENDED state through to the one-shot "ended" notification.
   */
  private object EndedFilter : Predicate<AudioPlayerState> {
    override fun test(event: AudioPlayerState): Boolean = event == AudioPlayerState.ENDED
  }

  /**
   * Discards errors from the "ended" stream; the panel reset for that case is done in
   * bindPlaybackState.
   */
  private object ErrorSink : Consumer<Throwable> {
    override fun accept(t: Throwable) = Unit
  }

  private object SilentErrorSink : Consumer<Throwable> {
    override fun accept(t: Throwable) = Unit
  }

  /**
   * Sends the page three kinds of message: "ended" once, "playing" on the first time update, and a
   * "timeupdate" for every tick.
   */
  fun bindPlayerEvents(events: Observable<AudioPlayerState>, timeUpdate: Observable<Double>) {
    disposables2.add(
      events
        .filter(EndedFilter)
        .take(1)
        .subscribe(
          {
            val data = mapOf<String, Any>(
              "target" to "player",
              "event" to "ended"
            )
            sendPlayerEvent(data)
          },
          ErrorSink
        )
    )

    disposables2.add(
      timeUpdate
        .take(1)
        .subscribe {
          val data = mapOf<String, Any>(
            "target" to "player",
            "event" to "playing"
          )
          sendPlayerEvent(data)
        }
    )

    disposables2.add(
      timeUpdate.subscribe {
        sendTimeUpdate(it)
      }
    )
  }

  /**
   * Drives the panel's progress bar from time updates and maps each player state to the panel's
   * look and the next tap action.
   */
  fun bindPlaybackState(events: Observable<AudioPlayerState>, timeUpdate: Observable<Double>) {
    disposables2.add(
      timeUpdate
        .subscribe(
          {
            audioPanel.updateProgress(it, audioPlayer.duration)
          },
          SilentErrorSink
        )
    )

    disposables2.add(
      events
        .subscribe(
          {
            // PLAYING makes a tap pause, PAUSED makes it resume, and ENDED makes it restart
            // through playAudio, which rebinds every stream.
            if (it == AudioPlayerState.PLAYING) {
              audioPanel.showPauseState()
              pendingAction = { audioPlayer.pause() }
            } else if (it == AudioPlayerState.PAUSED) {
              audioPanel.showResumeState()
              pendingAction = { audioPlayer.play() }
            } else if (it == AudioPlayerState.ENDED) {
              audioPanel.showStartState()
              pendingAction = { playAudio() }
            }
          },
          {
            // On a state-stream error the panel returns to its start look, and taps fall back to
            // idleAction.
            audioPanel.showStartState()
            pendingAction = { idleAction() }
          }
        )
    )
  }
}
