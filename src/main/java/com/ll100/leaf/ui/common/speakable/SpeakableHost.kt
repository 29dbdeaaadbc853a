/*
 * Contract a speakable screen offers to its panels and players. It exposes recording state, the
 * playing index, the score type, the result store and the item count. It also offers actions to
 * score, play and process items, and to switch between the idle, listening and ready panels.
 */
package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable

interface SpeakableHost {
    /**
     * speakableRecord() unwraps this with !!, so it must be non-null before that call.
     */
    val evaluationState: PaperRecording?
    val playingIndex: Int
    val scoreType: ScoreType
    val resultStore: SkEgnResult?

    fun speakableRecord(): PaperRecording = evaluationState!!

    fun isSpeakingEnabled(): Boolean

    fun observeTesting(): Observable<Boolean>

    fun scoreItem(position: Int): RecordingSource

    fun createItemPlayer(position: Int): SpeakablePlayer

    fun playEntries(entries: List<PronunciationRecord>, uri: Uri): SpeakablePlayer2

    fun showIdlePanel()
    fun showListeningPanel()
    fun refreshView()

    val itemCount: Int

    fun processRecordedData(): Observable<List<PronunciationRecord>>

    fun resetSpeakable()

    fun showReadyPanel()

    fun updateItemStatus(position: Int, recorded: Boolean)

    fun loadRepeatText(speakableResult: List<PronunciationRecord>): Observable<String>

    fun hasNext(): Boolean?
}
