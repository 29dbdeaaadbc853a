/*
 * Shows one reference media block for a courseware. Once the session is ready, it reads the
 * courseware and schoolbook from the bucket, sets up the header and the VIP banner, then starts a
 * refresh. The refresh requests the reference and passes the result both to the web page and to a
 * native video or audio player. Pull-to-refresh repeats the fetch, and VIP state is checked again
 * whenever a User is posted on the EventBus. Pausing stops the media and tells the page it is
 * inactive, and destroying also releases the players.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jzvd.JZUtils
import cn.jzvd.Jzvd
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.User
import com.ll100.leaf.request.StudentReferenceRequest
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import java.util.HashMap

@Version(R.layout.activity_study_reading)
class ReferenceActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

	val vipWarningView: VipWarningView by bindView(R.id.study_reference_vip_warning)
	val webView: JsBridgeView by bindView(R.id.study_reference_webView)
	val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
	val webViewAudioFrameLayout: FrameLayout by bindView(R.id.webview_audio)
	val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
	val videoView: CommonVideoView by bindView(R.id.reference_video_view)
	val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
	val dividerView: View by bindView(R.id.divider_view)
	val scrollView: NestedScrollView by bindView(R.id.scroll_view)

	val partitionNameText: TextView by bindView(R.id.secondary_title)

	lateinit var courseware: Courseware2
	lateinit var schoolbook: Schoolbook
	lateinit var account: User

	/**
	 * Set only when the reference is audio and stays null otherwise, so pause and release go
	 * through null-safe calls.
	 */
	private var audioPlayer: AudioPlayer? = null

	@Throws(AccountInvalidException::class)
	override fun onSessionReady(savedInstanceState: Bundle?) {
		super.onSessionReady(savedInstanceState)

		// The dialog is dismissed either when the page init succeeds or in the doFinally of
		// fetchReference.
		showProgressDialog("正在载入内容...")
		webView.setupFullscreen(this, webViewAudioFrameLayout)
		setStatusBarColor(ContextCompat.getColor(this, R.color.white))

		// Both fields must be set before refreshVipState and onRefresh run, since those read
		// courseware.ticketCode and courseware.token.
		courseware = bucket.get<Courseware2>("courseware")
		schoolbook = bucket.get<Schoolbook>("schoolbook")
		account = requireStudent()

		setToolbarTitle(courseware.name)

		// The subtitle row is shown only when subhead has non-blank text; otherwise it keeps the
		// layout's own visibility.
		if (courseware.subhead.isNullOrBlank().not()) {
			partitionNameText.visibility = View.VISIBLE
			partitionNameText.text = courseware.subhead
		}

		Timber.d("Courseware: %s", courseware.id)

		headerView.showUnrecordedTimes()
		headerView.bindCourseware(courseware)

		headerView.detailTextView.setOnClickListener(View.OnClickListener {
			TestableDetailDialog(this, courseware, schoolbook).show()
		})

		// Needs account, which is set just above by requireStudent.
		refreshVipState()

		swipeRefreshLayout.setOnRefreshListener(this)
		// Posting delays the first fetch until the layout is attached, and isRefreshing is false
		// so the first load shows only the progress dialog, not the spinner.
		swipeRefreshLayout.post {
			swipeRefreshLayout.isRefreshing = false
			onRefresh()
		}

		// Pull-to-refresh only works while the content is scrolled to the top
		scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
			if (scrollY > 0) {
				swipeRefreshLayout.isEnabled = false
				// The divider is visible only while the content is scrolled below its top.
				dividerView.visibility = View.VISIBLE
			} else {
				swipeRefreshLayout.isEnabled = true
				dividerView.visibility = View.GONE
			}
		})
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Registered here and unregistered in onDestroy, so User events reach this activity for
		// its whole lifetime.
		EventBus.getDefault().register(this)
	}

	override fun onDestroy() {
		// The web view is sent back to its index page and every player is released before the
		// superclass teardown runs.
		webView.loadIndexPage()
		audioPlayer?.release()
		Jzvd.releaseAllVideos()
		JZUtils.clearSavedProgress(this, null)

		super.onDestroy()
		EventBus.getDefault().unregister(this)
	}

	/**
	 * The posted User is not read; refreshVipState checks the stored account field again.
	 */
	@Subscribe
	fun onEventMainThread(account: User) {
		refreshVipState()
	}

	/**
	 * The banner and the web view touch mode switch together: subscribed to ticketCode hides the
	 * warning and disables the touch filter, otherwise the warning is shown and move touch is
	 * enabled.
	 */
	private fun refreshVipState() {
		val course = courseware.ticketCode
		if (account.subscribed(course)) {
			vipWarningView.visibility = View.GONE
			webView.disableTouchFilter()
		} else {
			vipWarningView.visibility = View.VISIBLE
			vipWarningView.showUnavailableWarning(account, currentUser, course, this)
			webView.enableMoveTouch()
		}
	}

	override fun onRefresh() {
		fetchReference()
	}

	override fun onPause() {
		audioPlayer?.pause()
		Jzvd.releaseAllVideos()

		// Sent with empty arguments so the page can react when the activity leaves the foreground.
		webView.callJs("page.inactive", HashMap())

		super.onPause()
	}

	/**
	 * The page setup and the player setup run independently: the page is loaded with a timeout and
	 * given the whole block under the key "reference". On success the dialog closes, and an error
	 * shows and finishes the activity.
	 */
	private fun setupReference(mediaBlock: MediaBlock) {
		webView
			.loadWithTimeout()
			.flatMap {
				val args = HashMap<String, Any>()
				args["reference"] = mediaBlock
				webView.callJsForResult("reference_page.init", args)
			}
			.subscribe({
				dismissDialog()
			}) {
				this@ReferenceActivity.showErrorAndFinish(it)
			}

		// Video and audio blocks must carry a mediaUrl because it is force-unwrapped. Any other
		// type hides both players. For example, an audio block shows the audio panel and hides the
		// video.
		if (mediaBlock.mediaType == MediaType2.video) {
			showVideo(mediaBlock)
		} else if (mediaBlock.mediaType == MediaType2.audio) {
			audioPanel.visibility = View.VISIBLE
			audioPanel.setup(mediaBlock.mediaUrl!!)
			// Kept so that onPause and onDestroy can pause and release the panel's player.
			audioPlayer = audioPanel.audioPlayer

			videoView.visibility = View.GONE
		} else {
			videoView.visibility = View.GONE
			audioPanel.visibility = View.GONE
		}
	}

	private fun showVideo(mediaBlock: MediaBlock) {
		videoView.visibility = View.VISIBLE
		audioPanel.visibility = View.GONE
		videoView.playMedia(mediaBlock.mediaUrl!!)
	}

	/**
	 * The request is keyed by the courseware token, and its result is handled on the main thread
	 * because setupReference touches views.
	 */
	private fun fetchReference() {
		request(StudentReferenceRequest().apply {
			prepare()
			setToken(courseware.token)
		})
			.observeOn(AndroidSchedulers.mainThread())
			.doFinally {
				// doFinally runs after success and after error alike, so the spinner always stops.
				swipeRefreshLayout.isRefreshing = false
				dismissDialog()
			}
			.subscribe({ u ->
				setupReference(u)
			}) {
				showErrorAndFinish(it)
			}
	}
}
