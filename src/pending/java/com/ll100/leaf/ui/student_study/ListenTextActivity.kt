/*
 * Shows a textbook listening text as an HTML page in a bridge view, under a header that plays the
 * text's audio. At start and on each pull-to-refresh, onRefresh fetches the text for the passed
 * courseware. bindContent then binds the header, registers a seek handler and initialises the
 * page. The control button runs whatever controlClickAction holds at that moment: first
 * onFinished, which prepares the player, then actions swapped in by player state events. Playback
 * time and state go to both the header and the page, and the player is paused when the activity
 * pauses and released when it is destroyed.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CoursewareClient
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.addTo
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonUtils
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents

@c.k.a.a_2(R.layout.activity_study_listening)
class ListenTextActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    val headerView: StudyTextableHeader by f.a_2.b(this, R.id.homework_listen_text_header_view)

    val bridgeView: JsBridgeView by f.a_2.b(this, R.id.homework_listen_text_bridge_view)

    val swipeRefreshLayout: SwipeRefreshLayout by f.a_2.b(this, R.id.swipe_refresh_layout)

    /**
     * These three are set before use: schoolbook in onCreated, listenText in onRefresh before
     * bindContent, and courseware in onCreated.
     */
    lateinit var schoolbook: Schoolbook
    lateinit var courseware: Courseware
    lateinit var listenText: ListenText

    private val disposables: d.a.o.a_2 = d.a.o.a_2()
    /**
     * Starts as a no-op until bindContent sets it to log the start event, disable the control and
     * prepare the player. It is reused as the restart action after playback ends or fails.
     */
    private var onFinished: () -> Unit = { }
    /**
     * The click listener calls through this field, so state handlers can change what one button
     * does: pause while playing, play while paused, restart after an end or error.
     */
    private var controlClickAction: () -> Unit = { }
    lateinit var audioPlayer: AudioPlayer

    private fun bindPlayerEvents(
        playbackStates: d.a.e_2<PlaybackState>,
        timeUpdates: d.a.e_2<Double>) {

        disposables.b(timeUpdates.a({
            headerView.updateProgress(it, audioPlayer.currentTime)
        }, { }))

        disposables.b(playbackStates.a({
            // States other than these three leave the icon and the pending action unchanged.
            when (it) {
                PlaybackState.PLAYING -> {
                    headerView.showPauseIcon()
                    controlClickAction = {
                        audioPlayer.pause()
                    }
                }
                PlaybackState.PAUSED -> {
                    headerView.showResumeIcon()
                    controlClickAction = {
                        audioPlayer.play()
                    }
                }
                PlaybackState.ENDED -> {
                    headerView.resetControl()
                    analytics().logEvent("学生完成自学练习", schoolbook, listenText)
                    controlClickAction = {
                        onFinished.invoke()
                    }
                }
                else -> { }
            }
        }, {
            // An error on the state stream is treated like an end: the control resets and the next
            // click restarts through onFinished.
            headerView.resetControl()
            controlClickAction = {
                onFinished.invoke()
            }
        }))
    }

    private fun bindJsEvents(
        playbackStates: d.a.e_2<PlaybackState>,
        timeUpdates: d.a.e_2<Double>) {

        // The page is sent an 'ended' player event tied to the ENDED state.
        disposables.b(playbackStates
            .a { it == PlaybackState.ENDED }
            .a(1L)
            .a({
                postPlayerEvent(mapOf("target" to "player", "event" to "ended"))
            }, { }))

        disposables.b(timeUpdates
            .a(1L)
            .c {
                postPlayerEvent(mapOf("target" to "player", "event" to "playing"))
            })

        // Every time update is forwarded to the page with its position as a 'timeupdate' event.
        disposables.b(timeUpdates
            .c {
                sendTimeUpdate(it)
            })
    }

//  页面加载完成
    private fun initTextPage() {
        // Once the bridged page is ready, it is initialised with the text's HTML and seeking
        // enabled. Errors go to handleInitError rather than handleError.
        bridgeView.pageReady()
            .b({
                val data = mapOf(
                    "content_html" to listenText.contentHtml,
                    "seekable" to true
                )
                bridgeView.call("unit_text_page.init", data)
            })
            .a({
                hideLoading()
            }, {
                handleInitError(it)
            })
    }

    // 绑定内容
    private fun bindContent(){
        // A missing or empty media URL only hides the header; the rest of the binding still runs.
        if (listenText.mediaUrl.isNullOrEmpty()){
            headerView.visibility = View.GONE
        }

        headerView.bindTitle(listenText)
        headerView.resetControl()
        audioPlayer.reset()

        // Seek requests from the page carry JSON with a numeric time. The header and page are
        // updated at once rather than waiting for the player's next time update.
        bridgeView.registerHandler("unit_text.seek") { data ->
            val record = JsonUtils.fromJson(data, HashMap::class.java) as HashMap<*, *>
            val time = record["time"] as Double
            audioPlayer.seekTo(time)
            headerView.updateProgress(time, audioPlayer.currentTime)
            sendTimeUpdate(time)
        }

        initTextPage()

        onFinished = {
          analytics().logEvent("学生开始自学练习", schoolbook, listenText)
          headerView.controlButton.isEnabled = false
          preparePlayer()
        }
        k.a.a_2.a("ListenText: %s", listenText.id)
        // The first click starts playback by running onFinished.
        controlClickAction = {
          onFinished()
        }
    }


  // 准备播放器
  private fun preparePlayer() {
    disposables.b()

    // Both streams are built once per prepare and shared by the header bindings and the page
    // bindings.
    val playbackStates = PlayerEvents
      .playbackStates(audioPlayer, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED)
      .b()

    val timeUpdates = PlayerEvents
      .timeUpdates(audioPlayer)
      .b()

    bindPlayerEvents(playbackStates, timeUpdates)
    bindJsEvents(playbackStates, timeUpdates)

    // 播放器加载时，显示暂停按钮
    headerView.showPauseIcon()

    audioPlayer.prepare(listenText.mediaUrl?.let { Uri.parse(it) })
      .a({
          headerView.controlButton.isEnabled = true
      })
      .a({
        // After preparation both streams are started before play, so the first state and time
        // events reach the bindings.
        disposables.b(playbackStates.h())
        disposables.b(timeUpdates.h())
        audioPlayer.play()
      }, {
        // 播放器加载失败，显示播放按钮
        headerView.resetControl()
        handleError(it)
      })
      .addTo(disposables)
  }

    /**
     * Builds a client for the current courseware and sends the request. The loading indicator and
     * the refresh spinner are cleared, and the fetched text replaces listenText before everything
     * is rebound.
     */
    override fun onRefresh() {
        showLoading("正在载入内容...")
        val client = CoursewareClient()
        client.configure()
        client.withCourseware(courseware)
        sendRequest(client)
            .a(d.a.n.c.a_2.a())
            .a({
                hideLoading()
                swipeRefreshLayout.isRefreshing = false
            })
            .a({
                listenText = it
                bindContent()
            }, { handleError(it) })
    }

  fun postPlayerEvent(data: Map<String, Any>) {
    bridgeView.send("unit_text_page.player", data)
  }

  fun sendTimeUpdate(time: Double?) {
    // The time is sent as the data field of a 'timeupdate' player event, so callers must pass a
    // non-null value.
    postPlayerEvent(mapOf("target" to "player", "event" to "timeupdate", "data" to time!!))
  }

  override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)


        // Both values must be present in the params, since bindContent and the analytics events
        // rely on them.
        courseware = params().get("courseware") as Courseware
        schoolbook = params().get("schoolbook") as Schoolbook

        setPageTitle("课本听力")
        headerView.schoolbookTextView.text = "所属分类: 课本听力"
        headerView.bindSchoolbook(schoolbook)

        audioPlayer = AudioPlayer()

        headerView.controlButton.setOnClickListener {
            controlClickAction()
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // The refresh is posted so the spinner shows after layout. onRefresh is then called
        // directly, because setting isRefreshing from code does not notify the listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onDestroy() {
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Audio stops whenever the activity leaves the foreground.
        audioPlayer.pause()
        super.onPause()
    }
}
