/*
 * Contract for one playable item: start, pause, resume, finish early, plus progress and
 * playing-state streams.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

interface SpeakablePlayer {
    fun playingStream(): Observable<Boolean>

    fun progressStream(): PublishSubject<Int>

    fun finish()

    fun pause()

    fun resume()

    fun start()
}
