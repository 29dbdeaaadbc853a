/*
 * Contract for a recording source that publishes progress percentages and volume levels and can be
 * stopped.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.subjects.PublishSubject

interface RecordingSource {
    fun progressSubject(): PublishSubject<Int>
    fun volumeSubject(): PublishSubject<Double>
    fun stop()
}
