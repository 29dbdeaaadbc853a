package com.ll100.leaf.ui.common.widget

import io.reactivex.ObservableEmitter

/**
 * Emits one reply then completes, so each call yields at most one value.
 */
class ResponseCallback(private val emitter: ObservableEmitter<String>) : c.g.a.a.e_2 {
    override fun a(data: String?) {
        emitter.onNext(data)
        emitter.onComplete()
    }
}
