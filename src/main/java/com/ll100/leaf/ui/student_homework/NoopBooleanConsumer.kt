/*
 * Shared consumer that drops every Boolean it receives, for subscriptions where only the error
 * callback matters.
 */
package com.ll100.leaf.ui.student_homework

import io.reactivex.functions.Consumer

class NoopBooleanConsumer : Consumer<Boolean> {
    override fun accept(t: Boolean) = Unit

    companion object {
        val IGNORE = NoopBooleanConsumer()
    }
}
