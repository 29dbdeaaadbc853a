/*
 * Shows a read-aloud courseware's overview page. It loads the text with StudentSpeechTextRequest,
 * takes the score type from the courseware standard, and opens SpeechTextTestingActivity when the
 * redo area is tapped. There is no per-item playback: observeTesting succeeds immediately,
 * refreshView does nothing, and createItemPlayer throws, so nothing may ask this screen for an
 * item player.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import com.ll100.leaf.request.StudentSpeechTextRequest
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class SpeechTextActivity : TeacherTaughtStudyActivity() {

    private fun startTesting() {
        // Request code 0, passing the courseware and schoolbook as extras so the testing screen
        // loads the same material.
        startActivityForResult(
                intentFor<SpeechTextTestingActivity>("courseware" to courseware, "schoolbook" to schoolbook),
                0
        )
    }

    override fun createLoadObservable(): Observable<String> {
        // scoreType is set before the request is sent, so it holds even if loading fails.
        scoreType = courseware.standard

        val request = StudentSpeechTextRequest()
        request.setPath()
        request.setToken(courseware.token)

        return request(request).map {
            speakableText = it

            "OK"
        }
    }

    override fun observeTesting(): Observable<Boolean> {
        return Observable.just(true)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        coursewareTypeTitle.text = listOfNotNull("课本朗读", courseware.subhead).joinToString(" - ")
        footerSection.redoInfoLayout.setOnClickListener { startTesting() }
    }

    override fun refreshView() {
    }


    override fun createItemPlayer(position: Int): SpeakablePlayer {
        throw NotImplementedError("should never invoke!")
    }

    override fun updateItemStatus(position: Int, playable: Boolean) {
        // Only the selected position is tracked; no panel or audio changes here.
        playingIndex = position
    }
}
