/*
 * Wraps an ExoPlayer instance for one audio source and reports its lifecycle through two RxJava
 * subjects: state changes go to eventSubject, and the playback position in seconds goes to
 * timeUpdateSubject. prepare must run first. It builds the player and, once subscribed, waits one
 * second before attaching a listener and emitting when the player reaches STATE_READY. play starts
 * a 100 ms main-thread ticker that samples the position, and pause, playback end and errors
 * dispose that ticker. release tears the player down and replaces both subjects.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class AudioPlayer {

    /**
     * Null until prepare builds it, and null again after release; pause, play, stop and seekTo do
     * nothing while it is null.
     */
    var player: SimpleExoPlayer? = null
        private set
    /**
     * In seconds, set from the player's millisecond duration when prepare sees STATE_READY; it
     * stays 0.0 before that.
     */
    var duration = 0.0
    /**
     * In seconds, refreshed by each tick of startTicking; for example, 12345 ms becomes 12.345.
     */
    var position = 0.0
    /**
     * Called by play after it starts playback; onPlaybackEnded does not call it.
     */
    var onCompleted: (() -> Unit)? = null
    /**
     * reset swaps in a new subject, so subscribers from before release or reset get no later
     * states; AudioPlayerEvents reads this property each time it builds a stream.
     */
    var eventSubject: PublishSubject<AudioPlayerState> = PublishSubject.create<AudioPlayerState>()
        private set
    var timeUpdateSubject: PublishSubject<Double> = PublishSubject.create<Double>()
        private set
    var audioUrl: String = ""
        private set
    var state: AudioPlayerState = AudioPlayerState.PENDING
    private var progressSubscription: Disposable? = null

    /**
     * state is set before the emission, so a subscriber that reads state while handling the event
     * already sees the new value.
     */
    fun publishState(playerEvent: AudioPlayerState) {
        this.state = playerEvent
        this.eventSubject.onNext(playerEvent)
    }

    fun pause() {
        this.player?.let {
            it.playWhenReady = false
            this.publishState(AudioPlayerState.PAUSED)
        }
        // Disposing the ticker keeps position frozen at its last sample while paused.
        this.progressSubscription?.let { disposable ->
            disposable.dispose()
            this.progressSubscription = null
        }
    }

    fun play() {
        val player = this.player ?: return
        player.playWhenReady = true
        this.publishState(AudioPlayerState.PLAYING)
        // A ticker starts only when none exists or the previous one has been disposed, so repeated
        // play calls do not stack intervals.
        this.progressSubscription?.let { disposable ->
            if (disposable.isDisposed)
                this.progressSubscription = this.startTicking()
        } ?: run {
            this.progressSubscription = this.startTicking()
        }
        onCompleted?.let { it() }
    }

    /**
     * An initial delay of 0 makes the first sample immediate, then one follows every 100 ms;
     * milliseconds divided by 1000 give seconds.
     */
    private fun startTicking(): Disposable {
        return Observable.interval(0, 100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                this.position = player!!.currentPosition.toDouble() / 1000f
                timeUpdateSubject.onNext(position)
            }
    }

    /**
     * Returns an error Observable at once for a null uri; otherwise the result emits a single 1
     * and completes when the player reports STATE_READY.
     */
    fun prepare(context: Context, uri: Uri?): Observable<Any> {
        if (uri == null) {
            return Observable.error(AudioPlayerException("未找到音频文件, 无法播放"))
        }

        this.audioUrl = uri.toString()

        this.player = SimpleExoPlayer.Builder(context).build()
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "com.ll100.leaf"))
        val source: ProgressiveMediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)

        // The listener is attached and prepare(source) runs only after a subscriber arrives and
        // this one-second timer fires; with no subscriber the player stays unprepared.
        return Observable.timer(1, TimeUnit.SECONDS)
            .flatMap {
                Observable.create<Any> { observer ->
                    this.player!!.addListener(object : Player.EventListener {
                        override fun onPlayerError(error: ExoPlaybackException) {
                            onPlayerError2(error)
                        }

                        override fun onPlayerStateChanged(
                            playWhenReady: Boolean,
                            playbackState: Int
                        ) {
                            // The listener is never removed, so STATE_ENDED is handled for the
                            // player's whole life, even after the prepare observer has completed.
                            if (playbackState == Player.STATE_ENDED) {
                                onPlaybackEnded()
                            }
                            // After onComplete the emitter reports disposed, so later STATE_READY
                            // transitions, such as after a seek, neither recompute duration nor
                            // republish PREPARED.
                            if (playbackState == Player.STATE_READY && !observer.isDisposed) {
                                this@AudioPlayer.duration =
                                    this@AudioPlayer.player!!.duration.toDouble() / 1000f
                                this@AudioPlayer.publishState(AudioPlayerState.PREPARED)
                                observer.onNext(1)
                                observer.onComplete()
                            }
                        }
                    })
                    this.player!!.prepare(source)
                }.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Afterwards player is null and the subjects are fresh, so prepare can be called again on this
     * instance.
     */
    fun release() {
        this.progressSubscription?.dispose()
        this.player?.let {
            it.stop()
            it.release()
        }
        this.player = null
        this.progressSubscription = null

        this.reset()
    }

    fun reset() {
        this.state = AudioPlayerState.PENDING
        this.eventSubject = PublishSubject.create<AudioPlayerState>()
        this.timeUpdateSubject = PublishSubject.create<Double>()
    }

    /**
     * Publishes no state and leaves the ticker running.
     */
    fun stop() {
        player?.let {
            it.playWhenReady = false
            it.seekTo(0)
        }
    }

    /**
     * Converts seconds to milliseconds, for example 2.5 to 2500; a null point throws only when a
     * player exists, because the safe call skips evaluating the argument.
     */
    fun seekTo(point: Double?) {
        player?.seekTo((point!! * 1000).toLong())
    }

    /**
     * Pushes the full duration as a final time update so listeners land on the end rather than the
     * last 100 ms sample; the disposable is not cleared, and play restarts ticking because it
     * finds it disposed.
     */
    fun onPlaybackEnded() {
        this.progressSubscription?.let { disposable ->
            disposable.dispose()
            timeUpdateSubject.onNext(player!!.duration.toDouble() / 1000f)
        }
        this.publishState(AudioPlayerState.ENDED)
    }

    /**
     * onError terminates eventSubject, so it accepts no further states until reset replaces it;
     * the method returns true in every case.
     */
    fun onPlayerError2(error: ExoPlaybackException): Boolean {
        this.progressSubscription?.let {
            it.dispose()
        }

        val e = AudioPlayerException(error.message ?: "")
        eventSubject.onError(e)
        com.crashlytics.android.Crashlytics.logException(e)
        return true
    }
}
