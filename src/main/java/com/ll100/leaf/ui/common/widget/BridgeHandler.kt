/*
 * Adapts a Kotlin lambda to a jsbridge handler, handing it the request data and a reply function.
 */
package com.ll100.leaf.ui.common.widget

class BridgeHandler(private val action: (String, (String) -> Unit) -> Unit) : com.github.lzyzsd.jsbridge.BridgeHandler {
    override fun handler(data: String, callback: com.github.lzyzsd.jsbridge.CallBackFunction?) {
        action(data, BridgeReplyFunction(callback))
    }
}
