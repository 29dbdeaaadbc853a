/*
 * Supplies one shared Consumer<Int> that discards every value, so callers handle only errors or
 * completion.
 */
package com.ll100.leaf.ui.teacher_study

import io.reactivex.functions.Consumer

class NoopIntegerConsumer : Consumer<Int> {
    override fun accept(it: Int) {
        // nothing at all.
    }

    companion object {
        val instance = NoopIntegerConsumer()
    }
}
