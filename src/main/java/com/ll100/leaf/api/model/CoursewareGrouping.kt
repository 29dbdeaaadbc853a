/*
 * Holds a preset name order that is always empty, so any sort by it leaves the groupings exactly
 * as received.
 */
package com.ll100.leaf.api.model

/**
 * The preset order of courseware grouping names for the publish screen's tabs. The app keeps no
 * list of grouping names of its own (the other grouping screens show the server's order), so the
 * preset is empty and every grouping keeps the order in which the server sends it.
 */
object CoursewareGrouping {
    fun orderedNames(): List<String> = emptyList()
}
