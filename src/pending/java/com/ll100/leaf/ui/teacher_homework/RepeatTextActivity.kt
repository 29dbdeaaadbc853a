/*
 * Runs a textbook follow-along session on top of BaseSpeakActivity by supplying its hooks for
 * lesson fetch, courseware sync, item creation and playback. initialize sets the titles and
 * loading text, builds the views and loads the items. playMedia then waits for both the media
 * source and the audio load before it hides the cover. Each item gets a SpeakableController:
 * errors from its select and play streams are shown or reported, and normal completion of play
 * runs a SpeakableCallback.
 */
package com.ll100.leaf.ui.teacher_homework

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.LessonRequest
import com.ll100.leaf.courseware.request.RepeatRequest
import com.ll100.leaf.courseware.response.RepeatResponse
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.StudyItem
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableCallback
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakablePlayAction
import com.ll100.leaf.ui.common.speakable.SpeakableSelectAction
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

internal class RepeatTextActivity : BaseSpeakActivity() {
    override fun fetchHomeworkItems(): Observable<SpeakableRecord> {
        // lesson() is asserted non-null, so fetching without a lesson throws.
        return invokeRequestBackground(LessonRequest().apply {
            build()
            setLessonId(lesson()!!.id)
        })

    }

    override fun initialize(savedInstanceState: Bundle?) {
        super.initialize(savedInstanceState)

        setTitleText("课本跟读")
        showLoadingText("正在加载数据...")
        setupViews()
        loadItems()
        coverView().setTitle("课本跟读")
    }

    override fun createItem(index: Int): Speakable {
        // Every item is cast to StudyItem; an item of any other type throws ClassCastException.
        val item = items[index] as StudyItem
        val speakable = SpeakableController(item, audioPlayer())
        speakable.select().subscribe({
        }, {
            showError(it)
        })
        // Play errors are reported rather than shown, and only normal completion of the play
        // stream runs the callback action.
        speakable.play().subscribe({
        }, {
            reportError(it)
        }, {
            runAction(SpeakableCallback(this))
        })

        // Stopping the controller is registered as cleanup, and each new item starts inactive.
        addCleanup { speakable.stop() }
        setItemActive(index, false, true)
        return speakable
    }

    override fun startPlayback() {
        setItemActive(currentIndex(), true, true)
        runAction(SpeakablePlayAction(this))
    }

    override fun onExit() {
        // Progress is saved with an empty map and list before the base exit runs.
        saveProgress(hashMapOf(), arrayListOf(), true)
        super.onExit()
    }

    /**
     * Sends the repeat request for the courseware token, passes the response to handleResponse and
     * emits the fixed string OK.
     */
    override fun syncCourseware(): Observable<String> {
        return invokeRequestBackground(RepeatRequest().apply {
            build()
            setCoursewareToken(courseware().coursewareToken)
        }).map { response: RepeatResponse ->
            handleResponse(response)
            "OK"
        }
    }

    override fun playMedia(): Observable<Boolean> {
        super.playMedia()

        // Keeps the screen on for the session and resets the speech engine before any loading
        // starts.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        speechEngine()!!.reset()

        // The created observable emits exactly one Boolean and then completes: true after the
        // cover hides, or false after the error is reported.
        return Observable.create<Boolean> { emitter ->
            // Ready once both the items and the audio have loaded
            Observable.zip(mediaSource(), audioPlayer().load(mediaItem().mediaUrl?.let{ Uri.parse(it) }), BiFunction<String, Any, Any> { _, _ -> "OK"})
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    coverView().hide()
                    emitter.onNext(true)
                    emitter.onComplete()
                }, {
                    reportError(it)
                    emitter.onNext(false)
                    emitter.onComplete()
                })
        }
    }

    /**
     * A double tap also plays the audio from the item's time; a single tap only shows the item
     * before the select action runs.
     */
    override fun selectItem(index: Int, fromDoubleTap: Boolean) {
        if (fromDoubleTap) {
            val item = items[index] as StudyItem
            audioPlayer().play(item.time)
        }
        showItem(index)
        runAction(SpeakableSelectAction(this))
    }

}
