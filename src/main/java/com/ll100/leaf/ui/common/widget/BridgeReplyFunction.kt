/*
 * Wraps a jsbridge callback as a plain (String) -> Unit, so a handler can send its reply back to
 * JavaScript.
 */
package com.ll100.leaf.ui.common.widget

class BridgeReplyFunction(private val callback: com.github.lzyzsd.jsbridge.CallBackFunction?) : (String) -> Unit {
    override fun invoke(it: String) {
        callback!!.onCallBack(it)
    }
}
