/*
 * Runs the repeat-text homework by loading the passage, building one speakable controller per item
 * over a shared audio player, and submitting the work while the passage audio plays.
 * requestCourseware stores the fetched passage in repeatText, and submitHomework later reads it,
 * so the fetch must finish before submission. When an item finishes, the activity seeks the player
 * to that item's time on success, selects the item and posts a select action. Refreshing reloads
 * the current item and posts a play action.
 */
package com.ll100.leaf.ui.student_homework

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.RepeatText
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableCallback
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakablePlayAction
import com.ll100.leaf.ui.common.speakable.SpeakableSelectAction
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class RepeatTextActivity : SpeakableHomeworkActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressTitle = ""
        progressMessage = "正在加载数据..."
        startLoading()

        bindViews()
    }

    override fun createSpeakableItem(index: Int): Speakable {
        val item = items()[index]

        val speakable = SpeakableController(item, audioPlayer)

        // Play values are ignored and a play error is treated as fatal, while select errors below
        // only go through handleError.
        speakable.playEvents().subscribe(
                NoopBooleanConsumer.IGNORE,
                Consumer { error -> handleFatalError(error) }
        )

        speakable.selectEvents().subscribe(
                NoopIntegerConsumer.IGNORE,
                Consumer { error -> handleError(error) },
                Action {
                    // When the select stream completes, the shared callback is replaced with a new
                    // one bound to this activity.
                    callback = SpeakableCallback(this)
                }
        )

        postAction { speakable.reset() }

        loadItem(index, false, loader.subscribed(homework.subject))

        return speakable
    }

    override fun refreshSpeakable() {
        loadItem(currentIndex, true, loader.subscribed(homework.subject))

        postAction(SpeakablePlayAction(this))
    }

    override fun reloadData() {
        loadResults(hashMapOf(), mutableListOf(), loader.subscribed(homework.subject))
        super.reloadData()
    }

    override fun requestCourseware(): Observable<String> {
        val request = RepeatTextRequest()
        request.initialize()
        request.courseware = coursewareProvider.courseware

        // The result is mapped to an empty string only to fit the Observable<String> type, because
        // the real payload is kept in repeatText and the speakable text.
        return invokeRequestBackground(request).map {
            repeatText = it
            setSpeakableText(it)
            ""
        }
    }

    override fun submitHomework(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        speechEngine!!.reset()

        // Emits true once both the homework request and the playback have emitted. If either
        // fails, it calls handleError and emits false, so subscribers never see an error. A null
        // mediaUrl passes a null Uri to play.
        return Observable.create { observer ->
            Observable.combineLatest(homeworkRequest(), audioPlayer.play(repeatText.mediaUrl?.let { Uri.parse(it) }), CombineIgnoringFunction.IGNORE)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { _ ->
                                onSubmitted()
                                observer.onNext(true)
                                observer.onComplete()
                            },
                            Consumer { error ->
                                handleError(error)

                                observer.onNext(false)
                                observer.onComplete()
                            }
                    )
        }
    }

    override fun onSpeakableResult(index: Int, success: Boolean) {
        if (success) {
            val item = items()[index]
            // Only a successful result moves playback to the item's start time, but the item is
            // selected either way.
            audioPlayer.seekTo(item.time)
        }

        selectItem(index)

        postAction(SpeakableSelectAction(this))
    }

    /**
     * Set by requestCourseware, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repeatText: RepeatText
}
