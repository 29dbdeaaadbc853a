/*
 * Singleton RxJava action whose run does nothing, for places that require a completion callback.
 */
package com.ll100.leaf.ui.student_homework

import io.reactivex.functions.Action

object NoopAction : Action {
    override fun run() = Unit
}
