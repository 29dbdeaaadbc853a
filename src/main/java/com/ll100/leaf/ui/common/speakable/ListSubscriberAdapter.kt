/*
 * Forwards one list of pronunciation records into an Observable emitter and then completes it, so
 * the first list delivered ends the stream.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.PronunciationRecord
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class ListSubscriberAdapter(private val emitter: ObservableEmitter<List<PronunciationRecord>>) : Consumer<List<PronunciationRecord>> {
    override fun accept(list: List<PronunciationRecord>) {
        emitter.onNext(list)
        emitter.onComplete()
    }
}
