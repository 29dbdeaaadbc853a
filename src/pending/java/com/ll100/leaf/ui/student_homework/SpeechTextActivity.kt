/*
 * Runs the speech homework by loading the speech text into the speakable view. Each item result
 * selects the item, reloads the current item and posts a SpeakableStarter, while refresh reloads
 * and posts a speech play action. Submission keeps the screen on, resets the speech engine and
 * sends the homework request, turning the outcome into a single true or false. createSpeakableItem
 * throws if called, so no controllers are built here.
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableStarter
import com.ll100.leaf.ui.common.speakable.SpeechPlayAction
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class SpeechTextActivity : SpeakableHomeworkActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressTitle = ""
        progressMessage = "正在加载数据..."
        startLoading()

        bindViews()
    }

    override fun createSpeakableItem(index: Int): Speakable {
        throw NotImplementedError("should never invoke!")
    }

    override fun refreshSpeakable() {
        loadItem(currentIndex, true, loader.subscribed(homework.subject))
        postAction(SpeechPlayAction(this))
    }

    override fun reloadData() {
        loadResults(hashMapOf(), mutableListOf(), loader.subscribed(homework.subject))
        super.reloadData()
    }

    override fun requestCourseware(): Observable<String> {
        val request = SpeechTextRequest()
        request.initialize()
        request.courseware = coursewareProvider.courseware

        return invokeRequestBackground(request).map {
            // Only the side effect matters, and the empty string fits the return type.
            setSpeakableText(it)
            ""
        }
    }

    override fun submitHomework(): Observable<Boolean> {
        // The base submission runs first, but its returned Observable is not used, only the one
        // built below.
        super.submitHomework()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // speechEngine must be non-null here, or the !! throws.
        speechEngine!!.reset()

        // Failures are reported through handleError and then emitted as false, so subscribers
        // never receive an error.
        return Observable.create { observer ->
            homeworkRequest()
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
        selectItem(index)
        loadItem(currentIndex, false, loader.subscribed(homework.subject))
        postAction(SpeakableStarter(this))
    }
}
