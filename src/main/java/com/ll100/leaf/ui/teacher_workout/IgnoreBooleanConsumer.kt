/*
 * Discards every Boolean it receives, leaving subscribers without a value action.
 */
package com.ll100.leaf.ui.teacher_workout

import io.reactivex.functions.Consumer

internal object IgnoreBooleanConsumer : Consumer<Boolean> {
    override fun accept(it: Boolean) {}
}
