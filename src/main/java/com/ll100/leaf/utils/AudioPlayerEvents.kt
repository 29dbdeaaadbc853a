/*
 * Builds main-thread views of an AudioPlayer's subjects. events passes states through up to and
 * including ENDED, and eventsOf narrows them to chosen states. timeUpdates carries the position
 * samples, and timeUpdatesUntilEnded stops them at the first ENDED. Each call reads the player's
 * current subjects, so streams built before reset or release stop receiving.
 */
package com.ll100.leaf.utils

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate

object AudioPlayerEvents {

    /**
     * A predicate-based takeUntil emits the matching ENDED value itself and then completes.
     */
    fun events(audioPlayer: AudioPlayer): Observable<AudioPlayerState> {
        return audioPlayer.eventSubject
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(EndedFilter)
    }

    fun eventsOf(audioPlayer: AudioPlayer, vararg only: AudioPlayerState): Observable<AudioPlayerState> {
        return events(audioPlayer).filter(ContainsFilter(*only))
    }

    fun timeUpdates(audioPlayer: AudioPlayer): Observable<Double> {
        return audioPlayer.timeUpdateSubject
            .toFlowable(BackpressureStrategy.DROP)
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The position stream completes as soon as the inner stream emits; take(1) ends that inner
     * stream after its first ENDED.
     */
    fun timeUpdatesUntilEnded(audioPlayer: AudioPlayer): Observable<Double> {
        return timeUpdates(audioPlayer)
            .takeUntil(eventsOf(audioPlayer, AudioPlayerState.ENDED)
                .take(1)
            )
    }

    private object EndedFilter : Predicate<AudioPlayerState> {
        override fun test(playerEvent: AudioPlayerState): Boolean {
            return playerEvent == AudioPlayerState.ENDED
        }
    }

    /**
     * With no states given, nothing matches, so eventsOf called without states emits nothing.
     */
    private class ContainsFilter(private vararg val only: AudioPlayerState) : Predicate<AudioPlayerState> {
        override fun test(playerEvent: AudioPlayerState): Boolean {
            return only.toList().contains(playerEvent)
        }
    }
}
