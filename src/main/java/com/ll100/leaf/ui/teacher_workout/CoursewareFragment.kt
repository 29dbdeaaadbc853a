/*
 * Shows a teacher's courseware preview inside a full-screen dialog. The serialized courseware
 * argument selects one of four requests, and each response supplies a media URL, a media type and
 * page content. The content is passed to a JavaScript bridge page through a named init function,
 * while audio or video is played by native widgets. For audio, a local player is prepared only
 * when the control button is first pressed. Its state and time events drive the button, the
 * progress bar and the bridge page, and the page can seek the player back through a registered
 * handler.
 */
package com.ll100.leaf.ui.teacher_workout

import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.model.MediaBlockWithEvents
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.request.TeacherListenTextRequest
import com.ll100.leaf.request.TeacherReferenceRequest
import com.ll100.leaf.request.TeacherRepeatTextsRequest
import com.ll100.leaf.request.TeacherSpeechTextRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.GsonHelper
import app.metadata.Version
import cn.jzvd.Jzvd
import com.franmontiel.fullscreendialog.FullScreenDialogContent
import com.franmontiel.fullscreendialog.FullScreenDialogController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import viewbinding.bindView

@Version(R.layout.dialog_unittext_publish_preview)
class CoursewareFragment : BaseFragment(), FullScreenDialogContent {
    /**
     * Assigned in onViewReady from the fragment arguments; any read before that throws.
     */
    lateinit var courseware: Courseware

    val audioLayout: LinearLayout by bindView(R.id.audio_layout)
    val controlButton: ImageButton by bindView(R.id.study_textable_control)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)
    val currentTextview: TextView by bindView(R.id.study_textable_current_time)
    val durationTextView: TextView by bindView(R.id.study_textable_total_time)
    val bridgeView: JsBridgeView by bindView(R.id.js_bridge_view)
    val videoView: CommonVideoView by bindView(R.id.reference_video_view)

    /**
     * Created only in showAudio, so the non-null assertions in loadAudio rely on audio media
     * having been shown first.
     */
    var audioPlayer: AudioPlayer? = null
        private set
    /**
     * Cleared at the start of every loadAudio and in onDestroyView, so a reload drops the previous
     * load's subscriptions and connections.
     */
    private val disposables = CompositeDisposable()

    // Starts loading the audio from the beginning
    private var resetAudioCallback: () -> Unit = {}

    // Action of the control button, replaced whenever the player state changes
    private var endedCallback: () -> Unit = {}


    /**
     * Both streams are published (connectable), so every subscriber is attached before connect is
     * called, and connect happens only after prepare succeeds; connecting earlier could lose the
     * first events or emit before the player is ready.
     */
    private fun loadAudio(url: String) {
        disposables.clear()
        val stateEvents = AudioPlayerEvents.eventsOf(audioPlayer!!, AudioPlayerState.PLAYING, AudioPlayerState.PAUSED, AudioPlayerState.ENDED).publish()
        val timeUpdates = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer!!).publish()

        disposables.add(timeUpdates.subscribe({ updateProgress(it, audioPlayer!!.duration) }, { }))
        // Each state sets the button icon and swaps endedCallback, so the next tap pauses, resumes
        // or reloads from the start.
        disposables.add(stateEvents.subscribe({
            when (it) {
                AudioPlayerState.PLAYING -> {
                    showPauseButton()
                    endedCallback = { audioPlayer!!.pause() }
                }
                AudioPlayerState.PAUSED -> {
                    showResumeButton()
                    endedCallback = { audioPlayer!!.play() }
                }
                AudioPlayerState.ENDED -> {
                    resetProgress()
                    endedCallback = { resetAudioCallback() }
                }
                else -> {}
            }
        }, {
            // A failed state stream is treated like playback ending: the bar resets and the next
            // tap reloads the audio.
            resetProgress()
            endedCallback = { resetAudioCallback() }
        }))

        // Only the first ENDED of each load is forwarded to the page.
        disposables.add(stateEvents.filter { event -> event == AudioPlayerState.ENDED }.take(1).subscribe({
            postToBridge(mapOf("target" to "player", "event" to "ended"))
        }, { }))

        // The first time update of a load is reported to the page as "playing".
        disposables.add(timeUpdates.take(1).subscribe({
            postToBridge(mapOf("target" to "player", "event" to "playing"))
        }, { }))

        disposables.add(timeUpdates.subscribe({
            postTimeUpdate(it)
        }, { }))

        // The pause icon is shown while the player is still preparing.
        showPauseButton()

        // doFinally re-enables the button that resetAudioCallback disabled, whether prepare
        // succeeds or fails.
        audioPlayer!!.prepare(appActivity(), Uri.parse(url))
                .doFinally { controlButton.isEnabled = true }
                .subscribe({
                    disposables.add(stateEvents.connect())
                    disposables.add(timeUpdates.connect())
                    audioPlayer!!.play() }, {
                    resetProgress()
                    appActivity().showError(it)
                }).addToComposite(disposables)
    }

    /**
     * A null URL hides the audio controls that showMediaByType has just made visible.
     */
    private fun showAudio(url: String?) {
        if (url == null) {
            audioLayout.visibility = View.GONE
            return
        }

        // A new player is created on each call.
        audioPlayer = AudioPlayer()
        controlButton.setOnClickListener { endedCallback() }

        // The page sends JSON such as {"time": 12.5}; Gson reads untyped numbers as Double, which
        // the cast relies on. That value seeks to 12.5 and updates both the native bar and the
        // page.
        bridgeView.registerHandler("unit_text.seek") { data ->
            val content = GsonHelper.instance.fromJson(data, HashMap::class.java) as HashMap<*, *>
            val time = content["time"] as Double
            audioPlayer!!.seekTo(time)
            updateProgress(time, audioPlayer!!.duration)
            postTimeUpdate(time)
        }

        // The button is disabled before loading to block repeated taps until prepare finishes.
        resetAudioCallback = {
            controlButton.isEnabled = false
            loadAudio(url)
        }

        // Nothing loads until the first tap, which runs resetAudioCallback.
        endedCallback = { resetAudioCallback() }
    }

    /**
     * Waits for the bridge page to load (with a timeout), then calls the named init function;
     * success calls dismissDialog and any failure is shown as an error.
     */
    private fun callJsFunction(name: String, data: Map<String, Any?>) {
        bridgeView.loadWithTimeout().flatMap {
            bridgeView.callJsForResult(name, data)
        }.subscribe({ appActivity().dismissDialog() }, { appActivity().showError(it) })
    }

    private fun showVideo(url: String?) {
        videoView.visibility = View.VISIBLE
        // A null video URL throws here.
        videoView.playMedia(url!!)
    }

    /**
     * Picks which native widget is visible; for other types both are hidden, but the page init
     * call is made for every type.
     */
    private fun showMediaByType(url: String?, mediaType: MediaType2, name: String, data: Map<String, Any?>) {
        when (mediaType) {
            MediaType2.video -> {
                audioLayout.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                showVideo(url)
            }
            MediaType2.audio -> {
                videoView.visibility = View.GONE
                audioLayout.visibility = View.VISIBLE
                showAudio(url)
            }
            else -> {
                videoView.visibility = View.GONE
                audioLayout.visibility = View.GONE
            }
        }

        callJsFunction(name, data)
    }

    private fun loadTextUnit() {
        // Each loader sends the courseware token and observes on the main thread because the
        // result updates views.
        val request = TeacherListenTextRequest().also {
            it.setTeacherListenTextPath()
            it.setToken(courseware.token)
        }
        appActivity().request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            showMediaByType(it.mediaUrl, it.mediaType, "unit_text_page.init", mapOf("content_html" to it.contentHtml))
        }, { appActivity().showError(it) })
    }

    private fun updateProgress(currentTime: Double?, duration: Double) {
        // Progress is a percentage: a current time of 30 and a duration of 120 give 25. Both
        // labels are formatted from the values with the fraction truncated.
        progressBar.progress = (currentTime!! / duration * 100).toInt()
        currentTextview.text = DateFormatUtils.instance.formatMinutesSeconds(currentTime.toLong())
        durationTextView.text = DateFormatUtils.instance.formatMinutesSeconds(duration.toLong())
    }

    private fun loadReferencePage() {
        val request = TeacherReferenceRequest().also {
            it.prepare()
            it.setToken(courseware.token)
        }
        appActivity().request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            showMediaByType(it.mediaUrl, it.mediaType, "reference_page.init", mapOf("reference" to it))
        }, { appActivity().showError(it) })
    }

    private fun loadWorkTextPage() {
        val request = TeacherRepeatTextsRequest().also {
            it.prepare()
            it.setToken(courseware.token)
        }
        appActivity().request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            showMediaByType(it.mediaUrl, it.mediaType, "unit_text_page.init", mapOf("content_html" to it.contentHtml))
        }, { appActivity().showError(it) })
    }

    private fun loadLearnTextPage() {
        val request = TeacherSpeechTextRequest().also {
            it.setPath()
            it.setToken(courseware.token)
        }
        appActivity().request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            showMediaByType(it.mediaUrl, it.mediaType, "unit_text_page.init", mapOf("content_html" to it.contentHtml))
        }, { appActivity().showError(it) })
    }

    /**
     * Every player event goes through one JS function, tagged with target "player".
     */
    public fun postToBridge(data: Map<String, Any>) {
        bridgeView.callJs("unit_text_page.player", data)
    }

    public fun postTimeUpdate(time: Double?) {
        // A null time throws here.
        postToBridge(mapOf("target" to "player", "event" to "timeupdate", "data" to time!!))
    }

    /**
     * Resets only the bar and the icon; the time labels keep their last values.
     */
    public fun resetProgress() {
        progressBar.progress = 0
        controlButton.setImageResource(R.drawable.audio_start)
    }

    public fun showResumeButton() {
        controlButton.setImageResource(R.drawable.audio_resume)
    }

    public fun showPauseButton() {
        controlButton.setImageResource(R.drawable.audio_pause)
    }

    override fun onDialogCreated(item: FullScreenDialogController) {
    }

    override fun onConfirmClick(item: FullScreenDialogController): Boolean {
        return false
    }

    override fun onDiscardClick(item: FullScreenDialogController): Boolean {
        return false
    }

    /**
     * Chooses the request by courseware subtype, and the first matching branch wins; a subtype not
     * listed loads nothing.
     */
    fun loadCoursewareMedia() {
        when (courseware) {
            is MediaBlock -> {
                loadReferencePage()
            }
            is MediaCourseware -> {
                loadTextUnit()
            }
            is MediaBlockWithEvents -> {
                loadWorkTextPage()
            }
            is SpeechText -> {
                loadLearnTextPage()
            }
        }
    }

    override fun onDestroyView() {
        // Subscriptions are cleared before the player is released, so no event handler touches a
        // released player; Jzvd then releases every video player.
        disposables.clear()
        audioPlayer?.release()
        Jzvd.releaseAllVideos()
        super.onDestroyView()
    }

    @Throws(AccountInvalidException::class)
    override fun onViewReady() {
        super.onViewReady()
        // The "courseware" argument must be present, since the cast to a non-null type throws if
        // it is missing.
        courseware =  arguments?.getSerializable("courseware") as Courseware
        loadCoursewareMedia()
    }
}
