/*
 * Wraps a player as a no-argument function that pauses it when invoked.
 */
package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayer

internal class PauseAction(private val player: AudioSpeakablePlayer) : () -> Unit {
    fun pausePlayback() {
        player.pause()
    }

    override fun invoke() {
        pausePlayback()
    }
}
