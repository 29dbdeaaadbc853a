/*
 * Plays one MediaNote segment on a shared AudioPlayer and reports its progress as 0 to 100. start
 * subscribes to the player's time updates and turns each position into a percentage of the
 * segment, pausing and completing the stream at 100. Reaching the player's ENDED event or calling
 * finish also completes it. start must run before finish, because completeProgress needs the
 * subscription that start creates. playingStream is built at construction and works independently
 * of start.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model2.MediaNote
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject

class AudioSpeakablePlayer(private val speakableItem: MediaNote, private val audioPlayer: AudioPlayer) : SpeakablePlayer {
    /**
     * Set by start; while it is null, completeProgress throws.
     */
    private var progressSubscription: Disposable? = null
    /**
     * Being a PublishSubject, it gives subscribers only values emitted after they subscribe.
     */
    private val progressSubject: PublishSubject<Int>
    private val playingEvents: Observable<Boolean>

    private fun completeProgress() {
        // After onComplete, a later call's onNext is ignored by the subject, so finishing and then
        // reaching ENDED emits 100 only once.
        progressSubject.onNext(100)
        progressSubject.onComplete()
        progressSubscription!!.dispose()
    }

    override fun resume() {
        audioPlayer.play()
    }

    override fun progressStream(): PublishSubject<Int> {
        return progressSubject
    }

    override fun playingStream(): Observable<Boolean> {
        return playingEvents
    }

    override fun finish() {
        // Seeks to the segment's end (time + duration) before pausing, so the player sits where
        // natural completion would leave it.
        audioPlayer.seekTo(speakableItem.time!! + speakableItem.duration!!)
        audioPlayer.pause()
        completeProgress()
    }

    override fun pause() {
        audioPlayer.pause()
    }

    override fun start() {
        progressSubscription = AudioPlayerEvents.timeUpdates(audioPlayer)
            .subscribe(object : Consumer<Double> {
                override fun accept(volume: Double) {
                    // Positions before the segment clamp to 0. With time 10 and duration 4,
                    // position 9 gives 0 and position 12 gives 50.
                    val delta: Double = Math.max(volume - speakableItem.time!!, 0.0)
                    val percent = (delta / speakableItem.duration!! * 100.0).toInt()
                    if (percent < 100) {
                        progressSubject.onNext(percent)
                    } else {
                        // Position 14 in that example gives 100, which stops playback at the
                        // segment boundary instead of playing on.
                        audioPlayer.pause()
                        completeProgress()
                    }
                }
            })
        // take(1) handles only the first ENDED event, and errors from it are passed on to progress
        // subscribers.
        AudioPlayerEvents.eventsOf(audioPlayer, AudioPlayerState.ENDED)
            .take(1)
            .subscribe(object : Consumer<AudioPlayerState> {
                override fun accept(event: AudioPlayerState) {
                    completeProgress()
                }
            }, object : Consumer<Throwable> {
                override fun accept(e: Throwable) {
                    progressSubject.onError(e)
                }
            })
        audioPlayer.play()
    }

    /**
     * Maps PLAYING to true; since the stream is limited to PLAYING and PAUSED, false means paused.
     */
    private class PlayingPredicate : Function<AudioPlayerState, Boolean> {
        override fun apply(event: AudioPlayerState): Boolean {
            return event === AudioPlayerState.PLAYING
        }
    }

    init {
        progressSubject = PublishSubject.create()
        playingEvents = AudioPlayerEvents.eventsOf(
            audioPlayer, *arrayOf(
                AudioPlayerState.PLAYING,
                AudioPlayerState.PAUSED
            )
        )
            .map(PlayingPredicate())
    }
}
