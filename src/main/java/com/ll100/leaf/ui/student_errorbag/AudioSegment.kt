/*
 * Holds one audio time span; reading duration throws while endTime is still null.
 */
package com.ll100.leaf.ui.student_errorbag

class AudioSegment(val id: Int, val startTime: Double, var endTime: Double?, val audioUrl: String, val enabled: Boolean = true) {

    val duration get() = endTime!! - startTime
}
