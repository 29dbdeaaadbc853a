package com.ll100.leaf.ui.common.widget

class BridgeReplyFunction(private val callback: c.g.a.a.e_2?) : (String) -> Unit {
    override fun invoke(it: String) {
        // Replying fails with a null-pointer error when the caller gave no callback.
        callback!!.a(it)
    }
}
