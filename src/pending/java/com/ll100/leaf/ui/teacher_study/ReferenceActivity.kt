/*
 * Shows a reading reference for a courseware in a JavaScript-bridged web page. Depending on the
 * reference's media type, it plays a video, drives an audio player from the header's control
 * button, or hides the media controls. initView reads textbook, courseware and schoolbook from the
 * arguments and fetches the reference with ReferenceRequest. loadReference then hands it to the
 * page and sets up the media. Audio control goes through two swappable lambdas: the button always
 * runs endAction, and playback state changes reassign it. The options menu publishes the
 * courseware by opening ClazzListActivity.
 */
package com.ll100.leaf.ui.teacher_study

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import cn.jzvd.t
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.ReferenceRequest
import com.ll100.leaf.v3.model.ChoseCourseware
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.ReferenceItem
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.addTo
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import f.b
import java.io.Serializable

@c.k.a.a_2(R.layout.activity_teacher_study_reading)
class ReferenceActivity : BaseActivity() {
    val webView by b<JsBridgeView>(R.id.study_reference_webView)
    val headerView by b<StudyTextableHeader>(R.id.study_reference_header)
    val webViewAudioFrameLayout by b<FrameLayout>(R.id.webview_audio)
    val videoView by b<CommonVideoView>(R.id.reference_video_view)


    val disposables = d.a.o.a_2()
    /**
     * Disables the control button and starts playAudio. It stays a no-op unless the reference is
     * audio.
     */
    var startAction = {}
        private set
    /**
     * Holds what the control button runs next. loadReference sets it to start playback, and
     * observePlayback swaps it to pause, resume or restart.
     */
    var endAction = {}

    val audioPlayer = AudioPlayer()

    /**
     * Assigned from the arguments in initView, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var textbook: Textbook
    lateinit var schoolbook: Schoolbook
    lateinit var courseware: Courseware

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.teacher_study_publish_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // 点击发布按钮
        val choseCourseware = ChoseCourseware(courseware.toV3Courseware(), null, schoolbook.id, textbook.id)
        startActivity(org.jetbrains.anko.e.a_2.a(this, ClazzListActivity::class.java, arrayOf<Pair<String, Any?>>("choseCoursewares" to (listOf(choseCourseware) as Serializable), "subjectId" to schoolbook.subject.id)))
        return super.onOptionsItemSelected(menuItem)
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // hideLoading is called only from loadReference after the page init step. A failed request
        // goes to handleError instead.
        showLoading("正在载入内容...")
        webView.attach(this, webViewAudioFrameLayout)
        // 获取 textbook
        textbook = args().get("textbook") as Textbook
        courseware = args().get("courseware") as Courseware
        schoolbook = args().get("schoolbook") as Schoolbook
        setToolbarTitle(courseware.name)
        bindHeader()

        ReferenceRequest().apply {
            prepare()
            setCourseware(courseware)
        }.let { execute(it) }
                .a(d.a.n.c.a_2.a())
                .a({ reference ->
                    loadReference(reference)
                }) { e -> handleError(e) }

        k.a.a_2.a("Courseware: %s", courseware.id)
    }

    private fun bindHeader() {
        headerView.titleTextView.text = courseware.title
        headerView.bindSchoolbook(schoolbook)
        headerView.setType("经典阅读")
    }

    override fun onPause() {
        audioPlayer.pause()
        webView.emit("page.inactive", hashMapOf<String, Any>())
        t.G()
        super.onPause()
    }

    override fun onDestroy() {
        webView.release()
        audioPlayer.release()
        t.G()
        t.a(this, null)
        super.onDestroy()
    }

    private fun playVideo(reference: ReferenceItem) {
        headerView.controlLayout.visibility = View.GONE
        videoView.visibility = View.VISIBLE
        // Video references must carry a mediaUrl, because a null one throws here.
        videoView.play(reference.mediaUrl!!)
    }

    private fun loadReference(reference: ReferenceItem) {
        webView.ready().b { webView.call("reference_page.init", hashMapOf("reference" to reference)) }
                .a({ hideLoading() }) { error -> handleError(error) }

        if (reference.mediaType == MediaType.video) {
            // 载入 video 组件
            playVideo(reference)
        } else if (reference.mediaType == MediaType.audio) {
            // The block looks up endAction each time it runs instead of capturing the current
            // lambda, so later reassignments change what the button does.
            c.j.a.b.a_2.a(headerView.controlButton).c { endAction() }
            startAction = {
                headerView.controlButton.isEnabled = false
                playAudio(reference)
            }
            // On the first press, endAction runs startAction. After that, PLAYING makes the next
            // press pause, PAUSED makes it resume, and ENDED makes it start over.
            endAction = {
                startAction()
            }
            // 展示音频控件
            videoView.visibility = View.GONE
        } else {
            headerView.controlLayout.visibility = View.GONE
            videoView.visibility = View.GONE
        }
    }

    private fun playAudio(reference: ReferenceItem) {
        disposables.b()
        val events = PlayerEvents.stateChanges(audioPlayer, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED).b()
        val timeUpdate = PlayerEvents.timeUpdates(audioPlayer).b()
        observePlayback(events, timeUpdate)

        headerView.showPauseButton()
        // A missing mediaUrl gives a null uri, which is passed to prepare unchanged.
        val uri = reference.mediaUrl?.let { Uri.parse(it) }
        // Re-enables the button that startAction disabled. On success, the results of events.h()
        // and timeUpdate.h() go into disposables and playback starts. On failure, the header is
        // reset and the error is shown.
        audioPlayer.prepare(uri).a(d.a.p.a_2 { headerView.controlButton.isEnabled = true }).a({
            disposables.b(events.h())
            disposables.b(timeUpdate.h())
            audioPlayer.play()
        }, { e ->
            headerView.resetPlayer()
            alertError(e)
        }).addTo(disposables)

    }

    private fun observePlayback(playing: d.a.e_2<PlaybackState>, progress: d.a.e_2<Double>) {
        // Each progress value is drawn against audioPlayer.duration() as read at that moment.
        disposables.b(progress.a({ p ->
            headerView.updateProgress(p, audioPlayer.duration())
        }, { }))
        disposables.b(playing.a({ state ->
            when (state) {
                PlaybackState.PLAYING -> {
                    headerView.showPauseButton()
                    endAction = { audioPlayer.pause() }
                }
                PlaybackState.PAUSED -> {
                    headerView.showResumeButton()
                    endAction = { audioPlayer.play() }
                }
                PlaybackState.ENDED -> {
                    headerView.resetPlayer()
                    endAction = { startAction() }
                }
            }
        }) { e ->
            headerView.resetPlayer()
            // A failed state stream behaves like ENDED, so the next press starts playback again.
            endAction = { startAction() }
        })
    }


}
