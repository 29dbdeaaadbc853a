/*
 * Contract for an audio player that reports progress, readiness, volume and playback states as Rx
 * streams. Its state stream is connectable and emits only once connected.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.utils.AudioPlayerState
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject

interface SpeakablePlayer2 {
    fun progressSubject(): PublishSubject<Int>
    fun preparedSubject(): PublishSubject<String>
    fun playerEvents(): ConnectableObservable<AudioPlayerState>
    fun volumeSubject(): PublishSubject<Double>
    val duration: Double?
    fun start()
    fun pause()
    fun stop()
}
