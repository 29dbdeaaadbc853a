/*
 * Scores an existing audio file against a reference text with the SkEgnManager instance, either
 * through a listener or as an RxJava Observable. record cancels any running job, builds a
 * RecordSetting whose directory and file name are split from the given path, passes it to
 * existsAudioTrans and then calls stopRecord. recordAsObservable turns the listener's onRecordEnd
 * result into one emission, or into an error that SkEgnError reports.
 */
package com.ll100.leaf.vendor.speech

import android.content.Context
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.RecordSetting
import io.reactivex.Observable

class LeafSpeechManager(private val context: Context) {
    private val manager = SkEgnManager.getInstance(context)

    fun record(
        coreType: String,
        refText: String,
        path: String,
        scale: Int,
        age: Int,
        handler: OnRecordListener
    ) {
        // Cancels any evaluation still running on this manager before the new one is configured.
        manager.cancel()
        val setting = RecordSetting(refText, scale).apply {
            setCoreType(coreType)
            setAgegroup(ageGroup(age))
            isAutoRetry = true
            isNeedWordScoreInParagraph = true
            // "/data/rec/a.pcm" gives the directory "/data/rec"; a path with no "/" makes
            // lastIndexOf return -1 and substring(0, -1) throw.
            val recordFilePath: String = path.substring(0, path.lastIndexOf("/"))
            setRecordFilePath(recordFilePath)
            // path.lastIndex + 1 equals the length, so the name is everything after the last
            // slash, here "a.pcm".
            val recordName: String = path.substring(path.lastIndexOf("/") + 1, path.lastIndex + 1)
            setRecordName(recordName)
        }

        manager.existsAudioTrans(setting, handler)
        manager.stopRecord()
    }


    fun recycle() {
        manager.recycle()
    }

    fun recordAsObservable(coreType: String, refText: String, scale: Int, path: String, age: Int): Observable<String> {
        return Observable.create { subscriber ->
            record(coreType, refText, path, scale, age, object : OnRecordListener {
                override fun onRecordStart() {
                }

                override fun onRecording(volume: Int, frequency: Int) {
                }

                // Only onRecordEnd emits; the start and volume callbacks are ignored.
                override fun onRecordEnd(result: String) {
                    val error = SkEgnError(result)
                    if (error.isError()) {
                        // 53001: the engine got too little audio data
                        if (error.errorId() == 53001) {
                            subscriber.onError(NotEnoughDataException())
                        } else {
                            subscriber.onError(error)
                        }
                    } else {
                        subscriber.onNext(result)
                        subscriber.onComplete()
                    }
                }
            })
        }
    }

    /**
     * Age 5 maps to 1, 10 to 2, and 2 or 13 to 3.
     */
    fun ageGroup(age: Int): Int {
        return when (age) {
            in 3..6 -> 1
            in 7..12 -> 2
            else -> 3
        }
    }
}
