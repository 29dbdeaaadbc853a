/*
 * Feeds a jsbridge reply into an Rx emitter: a non-null reply is emitted, then the stream
 * completes in either case.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.ObservableEmitter

class ResponseCallback(private val emitter: ObservableEmitter<String>) : com.github.lzyzsd.jsbridge.CallBackFunction {
    override fun onCallBack(data: String?) {
        data?.let { emitter.onNext(it) }
        emitter.onComplete()
    }
}
