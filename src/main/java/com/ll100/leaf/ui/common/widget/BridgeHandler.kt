package com.ll100.leaf.ui.common.widget

/**
 * Adapts a Kotlin lambda to the bridge handler, wrapping the reply callback.
 */
class BridgeHandler(private val action: (String, (String) -> Unit) -> Unit) : c.g.a.a.a_2 {
    override fun a(data: String, callback: c.g.a.a.e_2?) {
        action(data, BridgeReplyFunction(callback))
    }
}
