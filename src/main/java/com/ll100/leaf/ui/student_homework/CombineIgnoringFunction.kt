/*
 * Combiner that ignores both inputs and always returns an empty string, for combining streams
 * whose values are not used.
 */
package com.ll100.leaf.ui.student_homework

import io.reactivex.functions.BiFunction

class CombineIgnoringFunction : BiFunction<String, Any, Any> {
    override fun apply(t1: String, t2: Any): Any {
        return ""
    }

    companion object {
        val IGNORE = CombineIgnoringFunction()
    }
}
