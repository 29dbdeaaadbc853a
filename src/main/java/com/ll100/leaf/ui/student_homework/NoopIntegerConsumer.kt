/*
 * Shared consumer that drops every Int it receives, for subscriptions where only the error and
 * completion callbacks matter.
 */
package com.ll100.leaf.ui.student_homework

import io.reactivex.functions.Consumer

class NoopIntegerConsumer : Consumer<Int> {
    override fun accept(t: Int) = Unit

    companion object {
        val IGNORE = NoopIntegerConsumer()
    }
}
