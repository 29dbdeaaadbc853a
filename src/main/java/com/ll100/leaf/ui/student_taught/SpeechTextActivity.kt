/*
 * Entry screen for a textbook-reading courseware. Its load observable fetches the speakable text
 * using the courseware token, stores it in speakableText and emits "OK". The start button always
 * opens the testing screen. The redo button first checks the account's subscription for the
 * courseware's ticket code and shows a parent reminder dialog instead when it is missing. Per-item
 * players are not supported here, and updateItemStatus only tracks the playing index.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.request.StudentSpeechTextRequest
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class SpeechTextActivity: StudySpeakableBaseActivity() {
    override fun createLoadObservable(): Observable<String> {
        // scoreType is set before the request is built, so it already holds the courseware
        // standard when the text arrives.
        scoreType = courseware.standard
        val request = StudentSpeechTextRequest()
        request.setPath()
        request.setToken(courseware.token)

        return request(request).map {
            speakableText = it;
            "OK"
        }
    }

    override fun observeTesting(): Observable<Boolean> {
        return Observable.just(true)
    }

    override fun createItemPlayer(index: Int): SpeakablePlayer {
        throw NotImplementedError("should never invoke!")
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // listOfNotNull drops a null subhead, so the title reads "课本朗读" alone rather than ending
        // in " - null".
        coursewareTypeTitle.text = listOfNotNull("课本朗读", courseware.subhead).joinToString(" - ")
        startSection.showCoursewareEstimate(courseware)
        startSection.startButton.setOnClickListener { startTestingActivity() }
        redoSection.redoButton.setOnClickListener {
            // Starting is never gated, but a redo needs a subscription to the courseware's ticket
            // code.
            if (!account.subscribed(courseware.ticketCode)) {
                ParentReminderDialog(this, currentUser, account, courseware.ticketCode).show()
            } else {
                startTestingActivity()
            }
        }
    }

    private fun startTestingActivity() {
        // Request code 0; the testing screen receives both the courseware and schoolbook.
        startActivityForResult(intentFor<SpeechTextTestingActivity>("courseware" to courseware, "schoolbook" to schoolbook),0 )
    }

    override fun updateItemStatus(index: Int, status: Boolean) {
        // Only the index is recorded; refreshView is empty, so nothing on screen changes.
        playingIndex = index
    }

    override fun refreshView() {

    }
}
