/*
 * Runs textbook repeat-reading for a teacher on top of TeacherTaughtStudyActivity. The load step
 * fetches the repeat text by the courseware token and stores it in speakableText. Tapping the redo
 * area opens RepeatTextTestingActivity. Per-item players are not used here: createItemPlayer
 * throws, observeTesting always emits true, and refreshView does nothing.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import com.ll100.leaf.request.StudentRepeatTextsRequest

class RepeatTextActivity : TeacherTaughtStudyActivity() {

    /**
     * Started for a result with request code 0, passing the courseware and the schoolbook.
     */
    private fun startRepeatTesting() {
        startActivityForResult(org.jetbrains.anko.internals.AnkoInternals.createIntent(this, RepeatTextTestingActivity::class.java,
            arrayOf("courseware" to courseware, "schoolbook" to schoolbook)), 0)
    }

    override fun createLoadObservable(): io.reactivex.Observable<String> {
        // scoreType is taken from courseware.standard before the request is built.
        scoreType = courseware.standard
        val repeatTextsRequest = StudentRepeatTextsRequest().apply {
            prepare()
            setToken(courseware.token)
        }
        // The emitted "OK" only signals completion; the content is delivered through
        // speakableText.
        return request(repeatTextsRequest).map { repeatText ->
            speakableText = repeatText
            "OK"
        }
    }

    /**
     * Emits true once, straight away, with no real testing check.
     */
    override fun observeTesting(): io.reactivex.Observable<Boolean> {
        return io.reactivex.Observable.just(true)
    }

    override fun createItemPlayer(index: Int): SpeakablePlayer {
        throw NotImplementedError("should never invoke!")
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // listOfNotNull drops a null subhead, so the title is either the fixed label alone or, for
        // example, the label followed by " - Unit 1". A blank subhead is still joined.
        coursewareTypeTitle.setText(
            listOfNotNull("课本跟读", courseware.subhead).joinToString(" - ")
        )
        footerSection.redoInfoLayout.setOnClickListener {
            startRepeatTesting()
        }
    }

    /**
     * Only the index is recorded; isPlaying is not used.
     */
    override fun updateItemStatus(index: Int, isPlaying: Boolean) {
        playingIndex = index
    }

    override fun refreshView() {
    }

}
