/*
 * Adapts a Kotlin function to an RxJava Consumer and ignores the function's return value.
 */
package com.ll100.leaf.ui.teacher_workout

import io.reactivex.functions.Consumer

internal class ActionConsumer(private val function: (Any?) -> Any) : Consumer<Any?> {

    override fun accept(value: Any?) {
        function(value)
    }

}
