/*
 * Shows a courseware's reference material to a teacher. This is a web page, plus a video player or
 * an audio panel depending on the media type, with a footer for publishing the courseware to
 * classes. onSessionReady reads courseware, schoolbook and textbook from bucket, reads homeworks
 * from the intent, and posts the first refresh. Each refresh, initial or pull-down, runs
 * fetchCourseware, which requests the reference by the courseware token and hands the resulting
 * MediaBlock to loadReference. onPause and onDestroy stop the media and notify or reset the web
 * view.
 */
package com.ll100.leaf.ui.teacher_taught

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
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.TeacherReferenceRequest
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import java.io.Serializable
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@app.metadata.Version(R.layout.activity_teacher_study_reading)
class ReferenceActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var textbook: Textbook
    lateinit var courseware: Courseware2
    private var homeworks: List<Homework> = listOf()
    lateinit var schoolbook: Schoolbook
    /**
     * Set only when an audio block is loaded, so that onPause and onDestroy can pause and release
     * it. It stays null for video or other blocks.
     */
    private var audioPlayer: AudioPlayer? = null

    val webView: JsBridgeView by bindView(R.id.study_reference_webView)
    val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
    val webViewAudioFrameLayout: FrameLayout by bindView(R.id.webview_audio)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val videoView: CommonVideoView by bindView(R.id.reference_video_view)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val footerSection: TeacherTaughtFooterSection by bindView(R.id.start_layout)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val partitionNameText: TextView by bindView(R.id.secondary_title)

    /**
     * Video blocks must carry a mediaUrl; the !! throws otherwise.
     */
    private fun showVideo(mediaBlock: MediaBlock) {
        videoView.visibility = View.VISIBLE
        audioPanel.visibility = View.GONE
        videoView.playMedia(mediaBlock.mediaUrl!!)
    }

    /**
     * The page is loaded with a timeout and then initialized through reference_page.init with a
     * map of {"reference": mediaBlock}. Success dismisses the progress dialog; any failure shows
     * the error and finishes the activity. The media views below are set up right away without
     * waiting for the page.
     */
    private fun loadReference(mediaBlock: MediaBlock) {
        webView.loadWithTimeout().flatMap {
            var options = mutableMapOf<String, Any?>()
            options["reference"] = mediaBlock
            webView.callJsForResult("reference_page.init", options)
        }.subscribe({
            dismissDialog()
        }, {
            showErrorAndFinish(it)
        })
        if (mediaBlock.mediaType == MediaType2.video) {
            showVideo(mediaBlock)
        } else if (mediaBlock.mediaType == MediaType2.audio) {
            audioPanel.visibility = View.VISIBLE
            // Audio blocks also need a non-null mediaUrl. The panel's player is kept so it can be
            // paused and released later.
            audioPanel.setup(mediaBlock.mediaUrl!!)
            audioPlayer = audioPanel.audioPlayer
            videoView.visibility = View.GONE
        } else {
            // For any other media type, both players stay hidden and only the web page shows the
            // content.
            videoView.visibility = View.GONE
            audioPanel.visibility = View.GONE
        }
    }

    private fun fetchCourseware() {
        // prepare is called before the token is set, inside the same apply block.
        val request = TeacherReferenceRequest().apply {
            prepare()
            setToken(courseware.token)
        }

        // Results are observed on the main thread. The spinner and dialog are
        // cleared whichever way the request ends, before the success or error handler runs.
        request(request).observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
            dismissDialog()
        }.subscribe({
            loadReference(it)
        }, {
            showErrorAndFinish(it)
        })
    }

    fun launchClazzList() {
        // Wraps the current courseware in a single CoursewareEntry together with the schoolbook
        // and textbook ids.
        val entry = CoursewareEntry(
            courseware,
            null,
            schoolbook.id,
            textbook.id
        )
        val choseCoursewares = listOf(entry)
        // The list is passed as the Serializable extra "choseCoursewares", and the schoolbook's
        // subjectId is passed alongside it, so ClazzListActivity can publish it.
        startActivity(org.jetbrains.anko.internals.AnkoInternals.createIntent(this, ClazzListActivity::class.java,
            arrayOf("choseCoursewares" to (choseCoursewares as Serializable), "subjectId" to schoolbook.subjectId)))
    }

    override fun onRefresh() {
        fetchCourseware()
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // This dialog is dismissed either by fetchCourseware's doFinally or by a successful page
        // init in loadReference.
        showProgressDialog("正在载入内容...")

        webView.setupFullscreen(this, webViewAudioFrameLayout)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // All three bucket entries must be present with these types, or the casts throw.
        courseware = bucket.get("courseware") as Courseware2
        schoolbook = bucket.get("schoolbook") as Schoolbook
        textbook = bucket.get("textbook") as Textbook
        // The intent must carry extras with a "homeworks" list; a missing bundle fails on the !!.
        homeworks = intent.extras!!.getSerializable("homeworks") as List<Homework>
        setToolbarTitle(courseware.name)

        // Without a subhead, the secondary title keeps whatever visibility the layout gives it.
        if (!courseware.subhead.isNullOrBlank()) {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = courseware.subhead
        }
        timber.log.Timber.d("Courseware: %s", courseware.id)

        headerView.showNoRecord()
        headerView.bindCourseware(courseware)
        headerView.detailTextView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                TestableDetailDialog(this@ReferenceActivity, courseware, schoolbook).show()
            }
        })
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the view is attached. The spinner is kept off
        // because the progress dialog already covers that load.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        })
        footerSection.visibility = View.VISIBLE
        // The start-testing entry is hidden on this screen. The footer shows the publish info
        // derived from homeworks and a publish button.
        footerSection.startTestingTextView.visibility = View.GONE
        footerSection.updatePublishedInfo(homeworks)

        footerSection.publishButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                launchClazzList()
            }
        })

        // Pull-to-refresh only works at the top; the divider shows once the content is scrolled
        scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (scrollY > 0) {
                    swipeRefreshLayout.isEnabled = false
                    dividerView.visibility = View.VISIBLE
                } else {
                    swipeRefreshLayout.isEnabled = true
                    dividerView.visibility = View.GONE
                }
            }
        })
    }

    override fun onDestroy() {
        // The web view is reset to its index page and all media is released before the base class
        // tears down.
        webView.loadIndexPage()
        audioPlayer?.release()
        Jzvd.releaseAllVideos()
        JZUtils.clearSavedProgress(this, null)
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer?.pause()
        Jzvd.releaseAllVideos()
        // The page receives "page.inactive" with an empty argument map, so it can pause its own
        // content.
        webView.callJs("page.inactive", HashMap())
        super.onPause()
    }
}
