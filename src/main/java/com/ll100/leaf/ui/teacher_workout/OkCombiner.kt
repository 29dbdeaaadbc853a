/*
 * Merges any two values into the fixed result "OK", ignoring both.
 */
package com.ll100.leaf.ui.teacher_workout

import io.reactivex.functions.BiFunction

internal object OkCombiner : BiFunction<String, Any, Any> {
    override fun apply(t: String, u: Any): Any {
        return "OK"
    }
}
