/*
 * Runs one speech evaluation for a MediaNote while a timer caps the recording length.
 * startRecording starts a 100 ms ticker that reports progress as a percentage of durationLimit,
 * forwards volume and finish callbacks, and returns the evaluator's score stream. The timer
 * ending, the recorder finishing, an error, and stop() all go through finish(). finish() disposes
 * the timer, emits 100 and completes progress. startRecording must run before stop() or finish(),
 * because disposeTimer force-unwraps the timer.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model2.MediaNote
import com.ll100.leaf.vendor.speech.PcmScoreResult
import com.ll100.leaf.vendor.speech.SpeechRecorder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class TimedSpeechRecorder(
        private val speakableItem: MediaNote,
        private val skEgnEvaluator: SpeechRecorder,
        private val sentenceIndex: Int,
        private val precision: BigDecimal,
        private val subjectCode: String) : RecordingSource {
    // Recording is stopped once 1.5 times the item's duration has passed
    private val durationLimit = speakableItem.duration!! * 1.5

    private var timerSubscription: Disposable? = null
    private val progressSubject: PublishSubject<Int> = PublishSubject.create()
    private val volumeSubject: PublishSubject<Double> = PublishSubject.create()

    override fun progressSubject(): PublishSubject<Int> {
        return progressSubject
    }

    override fun volumeSubject(): PublishSubject<Double> {
        return volumeSubject
    }

    private fun disposeTimer() = timerSubscription!!.dispose()

    private fun finish() {
        disposeTimer()
        progressSubject.onNext(100)
        progressSubject.onComplete()
    }

    override fun stop() {
        finish()
        skEgnEvaluator.stopRecording()
    }

    fun startRecording(): Observable<PcmScoreResult> {
        // Ticks divided by 10 give elapsed seconds. With a duration of 4, the limit is 6.0, and
        // tick 30 gives 3.0, which is 50%.
        timerSubscription = Observable.interval(100, TimeUnit.MILLISECONDS)
                .map({ it.toDouble() / 10.0 })
                .takeUntil({ it > durationLimit })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progressSubject.onNext((it / durationLimit * 100).toInt())
                }, {}, {
                    // Timer completion also stops the recorder, so recording cannot run past the
                    // limit.
                    stop()
                })

        skEgnEvaluator.setSpeechStatusListener(object : SpeechRecorder.SpeechStatusListener {
            override fun onVolume(value: Double) {
                volumeSubject.onNext(value)
            }

            override fun onRecordFinished() {
                // The recorder has already stopped itself here, so only the timer and progress are
                // finished.
                finish()
            }
        })

        val content = speakableItem.content!!
        return skEgnEvaluator.evaluate(content, sentenceIndex, precision, subjectCode)
                .doOnError { stop() }
    }
}
