/*
 * Builds one `PronunciationRecord` per media item from the engine result, placing the records end
 * to end on a single timeline. It then has the engine result combine its audio into m4a with
 * FFmpeg. The record list is emitted only after that combining succeeds. Work starts per
 * subscription to `createCombinedObservable`. Failures while building records, an empty result and
 * combining errors are all reported through the emitter's error.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model2.MediaNote
import com.ll100.leaf.vendor.speech.SkEgnResult
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File

class SpeakableAudioCombiner(
    val speakableItems: List<MediaNote>,
    val skEgnResult: SkEgnResult,
    val ffmpeg: FFmpeg,
    cacheDir: File
) {
    /**
     * Filled in timeline order by the `scan`, and this same list object is what gets emitted on
     * success.
     */
    private val combinedEntries: MutableList<PronunciationRecord> = ArrayList()

    // Places each record right after the previous one on the combined timeline.
    private object RecordTimeAccumulator : BiFunction<PronunciationRecord, PronunciationRecord, PronunciationRecord> {
        // The `scan` passes the first record through unchanged at time 0 and feeds each result
        // back in as `prevEntry`. Durations 2.0 and 3.0 therefore give start times 0 and 2.0. The
        // entry is changed in place.
        override fun apply(
            prevEntry: PronunciationRecord,
            entry: PronunciationRecord
        ): PronunciationRecord {
            entry.recordTime = prevEntry.recordTime!! + prevEntry.recordDuration!!
            return entry
        }
    }

    fun combineAudioFile(emitter: ObservableEmitter<List<PronunciationRecord>>) {
        val sourceDuration = 16000.0
        val bytesPerSample = 2.0
        // Maps each position to its item index. If two items share a position, both read the
        // engine item at the later index.
        val positionIndex: MutableMap<String, Int> = HashMap()
        for (i in 0 until speakableItems.size) {
            positionIndex[speakableItems[i].position] = i
        }

        // Each item maps to an already-completed `Observable.just`, so records arrive in item
        // order, which the timeline accumulation depends on.
        Observable.range(0, speakableItems.size)
            .map { idx -> speakableItems[idx] }
            .flatMap { item ->
                val record = PronunciationRecord()
                record.originPosition = item.position
                record.originTime = item.time
                record.originDuration = item.duration
                // Never null here, since every item's position was put into the map above.
                val findIndex = positionIndex[item.position]!!
                val recordNote = skEgnResult.getItem(findIndex)

                // A null engine item throws inside `flatMap`, which ends up as the "音频处理失败" error.
                recordNote!!.fillTo(record)

                val audioFile = recordNote.tmpPcmFile

                // PCM byte count to seconds: 16 kHz, 2 bytes per sample
                val fileSize = audioFile!!.length().toDouble()
                // For example, 64000 bytes / 16000 / 2 gives 2.0 seconds.
                record.recordDuration = fileSize / sourceDuration / bytesPerSample
                // Only the first record keeps 0, because the accumulator overwrites this for every
                // later record.
                record.recordTime = 0.0
                Observable.just(record)
            }
            .scan(RecordTimeAccumulator)
            .subscribe({ entry ->
                combinedEntries.add(entry)
            }, { err ->
                emitter.onError(RuntimeException("音频处理失败, 请重新跟读.", err))
            }
            ) {
                // Empty when there are no speakable items, so combining is never attempted.
                if (combinedEntries.isEmpty()) {
                    emitter.onError(RuntimeException("数据处理失败, 请重新预览或重新跟读."))
                } else {
                    // Combining runs on the io scheduler and reports on the main thread. Its value
                    // is ignored, and the collected records are emitted followed by completion.
                    skEgnResult.combineM4a(ffmpeg)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ ignored ->
                            emitter.onNext(combinedEntries)
                            emitter.onComplete()
                        }) { error ->
                            emitter.onError(error)
                        }
                }
            }
    }

    /**
     * Nothing runs until subscription, and each subscriber triggers a separate `combineAudioFile`
     * pass.
     */
    fun createCombinedObservable(): Observable<List<PronunciationRecord>> {
        return Observable.create { combineAudioFile(it) }
    }

}
