/*
 * Shows one reference courseware item: it fetches the item with a ReferenceRequest, passes it to a
 * JS bridge web page, and then either shows a video player or wires the header's control button to
 * an AudioPlayer, depending on the media type. initContent reads the courseware and schoolbook
 * extras and binds the header. It then posts the first onRefresh, whose result goes to loadMedia.
 * For audio, playReference prepares the player and bindPlayerEvents swaps completeAction as the
 * playback state changes, so one button acts as play, pause, resume or restart. The VIP lock is
 * applied at start and re-applied on each Account event posted through EventBus.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jzvd.Jzvd
import com.jakewharton.rxbinding2.view.RxView
import com.kit.annotation.LayoutId
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.ReferenceRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.ReferenceItem
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.addDisposable
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

@LayoutId(R.layout.activity_study_reading)
class ReferenceActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
   val vipWarningView: VipWarningView by bindView(R.id.study_reference_vip_warning)
   val webView: JsBridgeView by bindView(R.id.study_reference_webView)

   val headerView: StudyTextableHeader by bindView(R.id.study_reference_header)
   val webViewAudioFrameLayout: FrameLayout by bindView(R.id.webview_audio)
   val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

   val videoView: CommonVideoView by bindView(R.id.reference_video_view)

   /**
    * Set in initContent; bindHeader, refreshVipState and onRefresh read these, so they must run
    * after the assignments.
    */
   lateinit var courseware: Courseware
   lateinit var schoolbook: Schoolbook
   lateinit var account: Account

   /**
    * Holds the subscriptions of the current audio playback only; playReference clears it first, so
    * listeners from an earlier playback stop before new ones attach.
    */
   val disposables = CompositeDisposable()
   private var clickDisposable: Disposable? = null

   // Starts loading and playing the reference audio
   var prepareAction: () -> Unit = {}
   // Runs when the control button is tapped; replaced as the playback state changes
   var completeAction: () -> Unit = {}
   val audioPlayer = AudioPlayer()


   override fun initContent(state: Bundle?) {
      super.initContent(state)
      showLoading("正在载入内容...")
      webView.bindWith(this, webViewAudioFrameLayout)

      courseware = intentExtras().get("courseware")
      schoolbook = intentExtras().get("schoolbook")
      account = currentAccount()

      setNavigationTitle(courseware.name)

      bindHeader()
      Timber.d("Courseware: %s", courseware.id)
      refreshVipState()

      swipeRefreshLayout.setOnRefreshListener(this)
      // Posting defers the first load until the queued message runs. The spinner is kept off
      // because the showLoading overlay already marks this load.
      swipeRefreshLayout.post {
         swipeRefreshLayout.isRefreshing = false
         onRefresh()
      }

   }

   private fun bindHeader() {
      headerView.schoolbookTextView.text = "所属分类: 经典阅读"
      headerView.titleTextView.text = courseware.title
      headerView.bindSchoolbook(schoolbook)
   }

   /**
    * The page is locked only when the courseware requires membership and the account is not
    * subscribed to the schoolbook's subject; both other cases hide the warning and unlock.
    */
   private fun refreshVipState() {
      if (courseware.isMemberRequired) {
         if (!account.subscribed(schoolbook.subject)) {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.bind(account)
            webView.lock()
         } else {
            vipWarningView.visibility = View.GONE
            webView.unlock()
         }
      } else {
         vipWarningView.visibility = View.GONE
         webView.unlock()
      }
   }

   override fun onRefresh() {
      val request = ReferenceRequest()
      request.prepare()
      request.withCourseware(courseware)
      // doFinally clears both the pull-to-refresh spinner and the loading overlay, on success and
      // on error alike.
      invokeRequestBackground(request)
         .observeOn(AndroidSchedulers.mainThread())
         .doFinally { swipeRefreshLayout.isRefreshing = false; hideLoading() }
         .subscribe({
            loadMedia(it)
         }, {
            handleError(it)
         })
   }


   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Registered here and unregistered in onDestroy, so Account events reach onEventMainThread
      // only while the activity exists.
      EventBus.getDefault().register(this)
   }

   override fun onDestroy() {
      webView.release()
      audioPlayer.release()
      Jzvd.releaseAllVideos()
      Jzvd.clearSavedProgress(this, null)
      super.onDestroy()
      EventBus.getDefault().unregister(this)
   }

   /**
    * Stops audio and all video, then tells the page it is inactive.
    */
   override fun onPause() {
      audioPlayer.pause()
      Jzvd.releaseAllVideos()
      webView.emit("page.inactive", hashMapOf())
      super.onPause()
   }

   @Subscribe
   fun onEventMainThread(account: Account) {
      // The VIP check re-reads this activity's account field.
      refreshVipState()
   }

   private fun showVideo(reference: ReferenceItem) {
      videoView.visibility = View.VISIBLE
      headerView.controlLayout.visibility = View.GONE
      // Throws if a video reference has no mediaUrl.
      videoView.loadVideo(reference.mediaUrl!!)
   }

   /**
    * The page call waits for whenReady and then sends the reference to "reference_page.init". The
    * media branch below runs at once, without waiting for the page.
    */
   private fun loadMedia(reference: ReferenceItem) {
      webView
         .whenReady()
         .flatMap {
            val data = HashMap<String, Any>()
            data["reference"] = reference
            webView.call("reference_page.init", data)
         }
         .subscribe({
            hideLoading()
         }, {
            handleError(it)
         })
      if (reference.mediaType == MediaType.video) {
         showVideo(reference)
      } else if (reference.mediaType == MediaType.audio) {
         // A refresh that loads audio again replaces the earlier click subscription; every tap
         // calls whatever completeAction holds at that moment.
         clickDisposable?.dispose()
         clickDisposable = RxView.clicks(headerView.controlButton).subscribe { completeAction() }

         // The button stays disabled until prepare finishes; the doFinally in playReference
         // re-enables it, so quick repeated taps cannot start overlapping prepares.
         prepareAction = {
            headerView.controlButton.isEnabled = false
            playReference(reference)
         }

         // The first tap starts playback; bindPlayerEvents later replaces this as the state
         // changes.
         completeAction = {
            prepareAction()
         }

         videoView.visibility = View.GONE
      } else {
         videoView.visibility = View.GONE
         headerView.controlLayout.visibility = View.GONE
      }
   }


   private fun playReference(reference: ReferenceItem) {
      // Disposes the previous prepare and event subscriptions, including the connections of the
      // previous published streams.
      disposables.clear()
      // publish makes the streams connectable: bindPlayerEvents subscribes first, and connect runs
      // only after prepare succeeds, so no state or time events are handled before the player is
      // ready.
      val events = PlayerEvents.stateEvents(
         audioPlayer,
         PlaybackState.PLAYING,
         PlaybackState.PAUSED,
         PlaybackState.ENDED
      ).publish()

      val timeUpdate = PlayerEvents.timeUpdates(audioPlayer).publish()
      bindPlayerEvents(events, timeUpdate)

      headerView.showPauseIcon()
      audioPlayer
         .prepare(reference.mediaUrl?.let { Uri.parse(it) })
         .doFinally {
            headerView.controlButton.isEnabled = true
         }
         .subscribe(
            {
               // Connections are kept in disposables so the next clear disconnects them.
               disposables.add(events.connect())
               disposables.add(timeUpdate.connect())
               audioPlayer.play()
            },
            {
               // completeAction still calls prepareAction here, because this path is reached only
               // from prepareAction, so the next tap retries the prepare.
               headerView.resetControl()
               alertError(it)
            }
         )
         .addDisposable(disposables)

   }


   /**
    * Example: PLAYING shows the pause icon and a tap pauses; PAUSED shows the resume icon and a
    * tap plays; ENDED resets the header and a tap prepares again from the start. A stream error is
    * treated like ENDED.
    */
   private fun bindPlayerEvents(events: Observable<PlaybackState>, timeUpdate: Observable<Double>) {
      disposables.add(
         timeUpdate
            .subscribe(
               { headerView.updateProgress(it, audioPlayer.duration()) },
               {}
            )
      )

      disposables.add(
         events
            .subscribe({
               if (it == PlaybackState.PLAYING) {
                  headerView.showPauseIcon()
                  completeAction = { audioPlayer.pause() }
               } else if (it == PlaybackState.PAUSED) {
                  headerView.showResumeIcon()
                  completeAction = { audioPlayer.play() }
               } else if (it == PlaybackState.ENDED) {
                  headerView.resetControl()
                  completeAction = { prepareAction() }
               }
            }, {
               headerView.resetControl()
               completeAction = { prepareAction() }
            })
      )

   }

}
