/*
 * Swallows countdown errors so they never reach RxJava's global handler.
 */
package com.ll100.leaf.ui.common.account

import io.reactivex.functions.Consumer

internal object ErrorIgnoringConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // IgnoreError
    }
}
