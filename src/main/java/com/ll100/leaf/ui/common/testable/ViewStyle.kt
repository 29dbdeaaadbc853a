/*
 * Holds mutable font size and line count, with width as an alias of lineCount. copy shares the
 * same style list instance rather than duplicating it.
 */
package com.ll100.leaf.ui.common.testable

open class ViewStyle(
    var fontSize: Float,
    var lineCount: Int,
    val startTime: Long,
    val endTime: Int,
    val style: MutableList<String> = mutableListOf()
) {
    var width: Int get() = lineCount; set(value) { lineCount = value }

    open fun copy(): ViewStyle = ViewStyle(fontSize, lineCount, startTime, endTime, style)
}
