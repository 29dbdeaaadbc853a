/*
 * Plays one audio source through AudioPlayer and reports, through Rx subjects, which pronunciation
 * record the current position falls in. start() subscribes to position updates and to the ENDED
 * event before preparing the source. Once preparation succeeds it emits "OK" on the prepared
 * subject, connects the shared state stream and begins playback. Callers should subscribe before
 * start(), because a PublishSubject drops values sent before anyone subscribes.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject

class EntryAudioPlayer(
        entries: List<PronunciationRecord>,
        private val audioPlayer: AudioPlayer,
        private val context: Context,
        private val uri: Uri) : SpeakablePlayer2 {
    private val volumeSubject: PublishSubject<Double> = PublishSubject.create()
    private val preparedSubject: PublishSubject<String> = PublishSubject.create()
    private val progressSubject: PublishSubject<Int> = PublishSubject.create()
    /**
     * Published, so nothing reaches subscribers until connect() runs after a successful prepare,
     * and all of them then see the same state sequence.
     */
    private val playerEvents = AudioPlayerEvents.eventsOf(audioPlayer,
            AudioPlayerState.PLAYING, AudioPlayerState.PAUSED, AudioPlayerState.ENDED).publish()

    /**
     * Sorted by start time, so the scan in start() finds the earliest-starting matching record
     * first.
     */
    val entries: List<PronunciationRecord> = entries.sortedBy { it.recordTime }

    override fun progressSubject(): PublishSubject<Int> {
        return progressSubject
    }

    override fun preparedSubject(): PublishSubject<String> {
        return preparedSubject
    }

    override fun playerEvents(): ConnectableObservable<AudioPlayerState> {
        return playerEvents
    }

    override fun volumeSubject(): PublishSubject<Double> {
        return volumeSubject
    }

    override val duration: Double?
        get() = audioPlayer.duration

    override fun stop() {
        audioPlayer.play()
    }

    override fun pause() {
        audioPlayer.pause()
    }

    override fun start() {
        audioPlayer.release()

        // Emits the index of the entry whose time range contains the current position
        AudioPlayerEvents.timeUpdates(audioPlayer).subscribe { duration ->
            volumeSubject.onNext(duration)
            entries.forEachIndexed { index, entry ->
                if (duration > entry.recordTime!! && duration < (entry.recordTime!! + entry.recordDuration!!)) {
                    progressSubject.onNext(index)
                    // Leaves the lambda after the first match, so overlapping records report only
                    // the earliest-starting one.
                    return@subscribe
                }
            }
        }

        // Both ENDED and an error complete the progress subject, so listeners get onComplete
        // either way.
        AudioPlayerEvents.eventsOf(audioPlayer, AudioPlayerState.ENDED).subscribe({
            progressSubject.onComplete()
        }, {
            progressSubject.onComplete()
        })

        audioPlayer.prepare(context, uri).subscribe({
            preparedSubject.onNext("OK")
            playerEvents.connect()
            audioPlayer.play()
        }, {
            preparedSubject.onError(it)
        })
    }
}
