/*
 * Supplies one shared Consumer<Boolean> that ignores every value it receives.
 */
package com.ll100.leaf.ui.teacher_study

import io.reactivex.functions.Consumer

class NoopBooleanConsumer : Consumer<Boolean> {
    override fun accept(it: Boolean) {
        // nothing at all.
    }

    companion object {
        val instance = NoopBooleanConsumer()
    }
}
