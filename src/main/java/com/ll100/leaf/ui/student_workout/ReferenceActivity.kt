/*
 * Shows a homework reference (a media block) in a JS-bridged web view. If the homework is
 * finished, it also shows audio or video playback; otherwise it shows a start button that opens
 * the testing activity. onSessionReady sets up the views and calls startRefreshing, and onRefresh
 * loads the homework detail and the reference together before refreshHomeworkStatus picks the
 * finished or unfinished layout and initialises the page. Audio runs through prepareAudio, whose
 * published player events drive the panel and swap mediaClickAction, and mediaEndedAction restarts
 * preparation. A matching result from the testing activity triggers another refresh.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jzvd.JZUtils
import cn.jzvd.Jzvd
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.HomeworkPaperItem
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.request.StudentReferenceRequest
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import app.metadata.Version
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.startActivityForResult

@Version(R.layout.activity_homework_reference)
class ReferenceActivity : BaseWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener {

  /**
   * Each view property calls findViewById on every access, and the !! throws if the id is missing
   * from the inflated layout.
   */
  val headerView: HomeworkTestPaperHeader
    get() = findViewById(R.id.homework_reference_audio)!!
  val webView: JsBridgeView
    get() = findViewById(R.id.homework_reference_webview)!!
  val webViewAudioFrameLayout: FrameLayout
    get() = findViewById(R.id.webview_audio)!!
  val swipeRefreshLayout: SwipeRefreshLayout
    get() = findViewById(R.id.swipe_refresh_layout)!!
  val videoView: CommonVideoView
    get() = findViewById(R.id.reference_video_view)!!
  val textableFooterLayout: HomeworkStartSection
    get() = findViewById(R.id.start_layout)!!
  val audioPanel: TestableAudioPanel
    get() = findViewById(R.id.audio_panel)!!
  val dividerView: View
    get() = findViewById(R.id.divider_view)!!
  val scrollView: NestedScrollView
    get() = findViewById(R.id.scroll_view)!!

  /**
   * Holds the audio playback subscriptions and is cleared at the start of every prepareAudio call,
   * so a replay drops the previous player bindings.
   */
  private val disposables4 = CompositeDisposable()

  /**
   * Assigned in onRefresh before refreshHomeworkStatus runs, so reading it before the first
   * successful refresh throws.
   */
  lateinit var reference: MediaBlock
  lateinit var audioPlayer: AudioPlayer

  // Run when the audio panel is clicked; swapped as the playback state changes.
  private var mediaClickAction: () -> Unit = { }
  /**
   * Stays a no-op until refreshHomeworkStatus sets it to prepareAudio, so an early tap on the
   * audio panel does nothing.
   */
  private var mediaEndedAction: () -> Unit = { }

  var detailDialog: HomeworkDetailDialog? = null

  /**
   * Failures in the time updates are ignored, while a failure in the state stream resets the panel
   * to its start state so the next tap prepares the audio again.
   */
  private fun bindPlaybackEvents(events: Observable<AudioPlayerState>, timeUpdate: Observable<Double>) {
    disposables4.add(timeUpdate.subscribe({ time ->
      audioPanel.updateProgress(time, audioPlayer.duration)
    }, { }))

    disposables4.add(events.subscribe({
      when (it) {
        AudioPlayerState.PLAYING -> {
          audioPanel.showPauseState()
          mediaClickAction = { audioPlayer.pause() }
        }
        AudioPlayerState.PAUSED -> {
          audioPanel.showResumeState()
          mediaClickAction = { audioPlayer.play() }
        }
        // After playback ends, a tap runs mediaEndedAction, which prepares the audio anew and
        // plays it from the beginning.
        AudioPlayerState.ENDED -> {
          audioPanel.showStartState()
          mediaClickAction = { mediaEndedAction.invoke() }
        }
        else -> {}
      }
    }, {
      audioPanel.showStartState()
      mediaClickAction = { mediaEndedAction.invoke() }
    }))
  }

  /**
   * Waits for the page to load, then passes the reference to the page's init call. Success
   * dismisses the progress dialog, and any failure closes the activity through showErrorAndFinish.
   */
  private fun initWebPage(): String {
    webView.loadWithTimeout()
      .flatMap {
        var params = hashMapOf<String, Any>(
          "reference" to reference
        )
        webView.callJsForResult("reference_page.init", params)
      }
      .subscribe({
        dismissDialog()
      }, {
        showErrorAndFinish(it)
      })

    return "OK"
  }

  private fun prepareAudio() {
    disposables4.clear()

    // publish() shares a single upstream for each stream and holds back emissions until connect,
    // which runs only after prepare succeeds, so the panel reacts only to this playback.
    val events = AudioPlayerEvents.eventsOf(audioPlayer, AudioPlayerState.PLAYING, AudioPlayerState.PAUSED, AudioPlayerState.ENDED).publish()
    val timeUpdate = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()
    bindPlaybackEvents(events, timeUpdate)

    // Shows the pause icon while the media loads, so the panel looks busy until playback starts or
    // fails.
    audioPanel.showPauseState()

    val mediaUrl = reference.mediaUrl ?.let { Uri.parse(it) }
    // doFinally re-enables the control button whether preparation succeeds or fails.
    val subscription = audioPlayer.prepare(this, mediaUrl)
      .doFinally({ audioPanel.controlButton.isEnabled = true })
      .subscribe({
        disposables4.add(events.connect())
        disposables4.add(timeUpdate.connect())
        audioPlayer.play()
      }, {
        audioPanel.showStartState()
        showError(it)
      })

    // Adding the subscription to the same composite means the next prepareAudio call also disposes
    // a preparation that is still pending.
    subscription.addToComposite(disposables4)
  }

  private fun showVideo() {
    videoView.visibility = View.VISIBLE
    // The !! throws if a video reference arrives without a media URL.
    videoView.playMedia(reference.mediaUrl!!)
  }

  /**
   * The start button is disabled first and re-enabled only in the unfinished branch, and the
   * footer is hidden once the homework is finished. mediaEndedAction is assigned last, so the
   * first tap on the audio panel prepares and plays the audio.
   */
  private fun refreshHomeworkStatus() {
    bindDetailClick()
    headerView.showDeadline(workathon3)
    textableFooterLayout.visibility = View.VISIBLE
    textableFooterLayout.startButton.isEnabled = false

    if (helper.isFinished) {
      setupMediaByType()
      headerView.statusTextView.text = "完成"
      headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.warning_color))
      textableFooterLayout.visibility = View.GONE
    } else {
      showUnfinishedState()
      headerView.statusTextView.text = "未完成"
      headerView.spentTimeTextView.text = "所用时间: 尚未完成"
      textableFooterLayout.visibility = View.VISIBLE
    }

    initWebPage()

    if (helper.isFinished) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    mediaEndedAction = {
      prepareAudio()
    }
  }

  /**
   * Hides both media views and stops the player, so a refresh that reports the homework unfinished
   * leaves nothing playing.
   */
  private fun showUnfinishedState() {

    textableFooterLayout.startButton.isEnabled = true
    audioPanel.visibility = View.GONE
    videoView.visibility = View.GONE
    audioPlayer.stop()
    headerView.spentTimeTextView.text = "所用时间: 尚未完成"

    textableFooterLayout.showCoursewareEstimate(reference)
    textableFooterLayout.startButton.setOnClickListener {
      mixpanel.track("学生开始作业练习", reference, workathon3, homework3, workathon3.clazz, homework3.schoolbook)
      // resultCode is passed as the request code, and onActivityResult compares the returned
      // result code with the same value.
      startActivityForResult<ReferenceTestingActivity>(resultCode, "reference" to reference, "homework3" to homework3, "workathon3" to workathon3)
      // Keeps the screen on after starting the test even though an unfinished homework would
      // otherwise allow sleep.
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  /**
   * The panel click always runs mediaClickAction, which starts out as mediaEndedAction. From then
   * on, bindPlaybackEvents swaps it between pause, play and restart.
   */
  private fun setupMediaByType() {
    headerView.showFinishedAndSpentTime(homeworkPaper3)

    when (reference.mediaType) {
      MediaType2.video -> showVideo()
      MediaType2.audio -> {
        audioPanel.visibility = View.VISIBLE
        audioPanel.controlButton.isEnabled = true
        audioPanel.setOnClickListener {
          mediaClickAction.invoke()
        }
        mediaClickAction = {
          mediaEndedAction.invoke()
        }
        videoView.visibility = View.GONE
      }
      else -> {
        videoView.visibility = View.GONE
      }
    }
  }

  /**
   * The request is scoped to the courseware by the homework's token.
   */
  private fun fetchReference(): Observable<MediaBlock> {
    val referenceRequest = StudentReferenceRequest()
    referenceRequest.prepare()
    referenceRequest.setToken(homework3.coursewareToken)
    return request(referenceRequest)
  }

  private fun bindDetailClick() {
    headerView.detailShowTextView.setOnClickListener {
      detailDialog = HomeworkDetailDialog(this, workathon3, homework3, homeworkPaper3,null, reference.code )
      detailDialog?.show()
    }
  }

  /**
   * Posting defers the work until the layout is attached, so the spinner shows. onRefresh is
   * called directly because setting isRefreshing in code does not invoke the listener.
   */
  private fun startRefreshing() {
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  val partitionNameText: TextView
    get() = findViewById(R.id.secondary_title)!!

  /**
   * zip emits only after both requests succeed, and if either fails neither homeworkPaper3 nor
   * reference is updated. Results move to the main thread before any view is touched, and
   * doFinally stops the spinner and dismisses the dialog on both paths.
   */
  override fun onRefresh() {
    Observable.zip(requestHomeworkDetail(), fetchReference(), BiFunction<HomeworkPaperItem, MediaBlock, String> { t, r ->
      homeworkPaper3 = t.homeworkPaper
      reference = r
      "OK"
    })
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally({
        swipeRefreshLayout.isRefreshing = false
        dismissDialog()
      })
      .subscribe ({
        headerView.showFinishedAndSpentTime(homeworkPaper3)
        refreshHomeworkStatus()
      }, {
        showError(it)
      })
  }

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    setToolbarTitle(homework3.coursewareName)

    showProgressDialog("正在加载数据...")

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    audioPlayer = AudioPlayer()
    if (homework3.coursewareSubhead != null) {
      partitionNameText.visibility = View.VISIBLE
      partitionNameText.text = homework3.coursewareSubhead.toString()
    }
    webView.setupFullscreen(this, webViewAudioFrameLayout)
    headerView.showDeadline(workathon3)
    headerView.statusTextView.visibility = View.VISIBLE
    swipeRefreshLayout.setOnRefreshListener(this)
    startRefreshing()

    // Pull-to-refresh is enabled only when the content is scrolled to the top, so dragging down
    // mid-page scrolls instead of refreshing. The divider appears whenever the content is
    // scrolled.
    scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
      if (scrollY > 0) {
        swipeRefreshLayout.isEnabled = false
        dividerView.visibility = View.VISIBLE
      } else {
        swipeRefreshLayout.isEnabled = true
        dividerView.visibility = View.GONE
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only the result code is checked, and a match shows the completion dialog and reloads the
    // homework status.
    if (resultCode == Companion.resultCode) {
      CoursewareFinishedDialog(this).showHomework(homework3)
      startRefreshing()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * The page and both players are released before super.onDestroy.
   */
  override fun onDestroy() {
    webView.loadIndexPage()
    audioPlayer.release()
    Jzvd.releaseAllVideos()
    JZUtils.clearSavedProgress(this, null)
    super.onDestroy()
  }

  /**
   * Tells the page it is inactive and halts video and audio whenever the activity leaves the
   * foreground.
   */
  override fun onPause() {
    webView.callJs("page.inactive", hashMapOf())
    Jzvd.releaseAllVideos()
    audioPlayer.pause()
    super.onPause()
  }

  /**
   * Holds the code used both to start the testing activity and to recognise its completion result.
   */
  companion object {
    // Sent as request code when starting the test and compared with the returned result code.
    private var homeworkResultCode = 202
    val resultCode get() = homeworkResultCode
  }
}
