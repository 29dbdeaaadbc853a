/*
 * Discards each integer it receives, including null, doing nothing.
 */
package com.ll100.leaf.ui.teacher_workout

import io.reactivex.functions.Consumer

internal object IgnoreIntegerConsumer : Consumer<Int> {
    override fun accept(it: Int?) {}
}
