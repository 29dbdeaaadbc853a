/*
 * Runs a textbook read-aloud session on BaseSpeakActivity, following the same flow as the
 * follow-along screen but with no audio track. playMedia waits only for the media source before it
 * hides the cover. startPlayback and selectItem run read and starter actions rather than creating
 * per-item controllers. Exit saves progress with empty data.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.LessonRequest
import com.ll100.leaf.courseware.request.SpeechRequest
import com.ll100.leaf.courseware.response.SpeechResponse
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableReadAction
import com.ll100.leaf.ui.common.speakable.SpeakableStarter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.NotImplementedError

internal class SpeechTextActivity : BaseSpeakActivity() {
    /**
     * Uses the same lesson request as the follow-along screen, and lesson() must be non-null.
     */
    override fun fetchHomeworkItems(): Observable<SpeakableRecord> {
        return invokeRequestBackground(LessonRequest().apply {
            build()
            setLessonId(lesson()!!.id)
        })
    }

    override fun initialize(savedInstanceState: Bundle?) {
        super.initialize(savedInstanceState)

        setTitleText("课本朗读")
        showLoadingText("正在加载数据...")
        setupViews()
        loadItems()
        coverView().setTitle("课本朗读")
    }

    /**
     * Items here are never built as Speakable controllers, so this call always throws
     * NotImplementedError.
     */
    override fun createItem(index: Int): Speakable {
        throw NotImplementedError("should never invoke!")
    }

    override fun startPlayback() {
        setItemActive(currentIndex(), true, true)
        runAction(SpeakableReadAction(this))
    }

    override fun onExit() {
        saveProgress(hashMapOf(), arrayListOf(), true)
        super.onExit()
    }

    /**
     * Sends the speech request instead of the repeat request; the response handling and the OK
     * result are the same.
     */
    override fun syncCourseware(): Observable<String> {
        return invokeRequestBackground(SpeechRequest().apply {
            build()
            setCoursewareToken(courseware().coursewareToken)
        }).map { response: SpeechResponse ->
            handleResponse(response)
            "OK"
        }
    }

    /**
     * super.playMedia is not called and no audio is loaded; the observable emits true once the
     * media source succeeds, or false after an error is reported, and completes either way.
     */
    override fun playMedia(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        speechEngine()!!.reset()

        return Observable.create<Boolean> {emitter ->
            mediaSource()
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
     * The item is shown first, then the current item is marked inactive and the starter action
     * runs; a double tap does nothing extra because no audio is loaded.
     */
    override fun selectItem(index: Int, fromDoubleTap: Boolean) {
        showItem(index)
        setItemActive(currentIndex(), false, true)
        runAction(SpeakableStarter(this))
    }
}
