/*
 * Previews a repeat-text homework before it starts by loading the passage through a repeat
 * request, building a speakable controller per item and letting the student browse items. The
 * start button records the start through homeworkSubmitter and opens RepeatTextActivity for a
 * result. If the deadline has passed, the student must first accept a dialog that cannot be
 * cancelled. Unlike the homework screen, finishing an item here only seeks and selects, without
 * posting a follow-up action.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.os.Bundle
import com.ll100.leaf.api.request.RepeatRequest
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor

class SpeakablePreviewRepeatTextActivity : SpeakablePreviewActivity() {

    override fun bindStartButton() {
        views.startButton.setOnClickListener {
            // Overdue work needs confirmation, and the positive button then runs the same start
            // steps as the else branch.
            if (deadline.isOverdue) {
                val builder = AlertDialog.Builder(this)
                builder.setCancelable(false)

                builder.setTitle("")
                builder.setMessage("在截止时间前您可以重做该做业")
                builder.setPositiveButton("") { _, _ ->
                    homeworkSubmitter.startHomework("学生开始作业练习", courseware, repeatText, courseware.schoolbook, repeatText.clazz)
                    startActivityForResult(intentFor<RepeatTextActivity>(), 0)
                }
                builder.setNegativeButton("", NoopDialogListener.IGNORE)
                showAlertDialog(builder)
            } else {
                homeworkSubmitter.startHomework("学生开始作业练习", courseware, repeatText, courseware.schoolbook, repeatText.clazz)
                startActivityForResult(intentFor<RepeatTextActivity>(), 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressTitle = ""
        progressMessage = "正在加载数据..."
        startLoading()
    }

    override fun createSpeakableItem(index: Int): Speakable {
        val item = items()[index]

        val speakable = SpeakableController(item, audioPlayer)

        speakable.playEvents().subscribe(
                NoopBooleanConsumer.IGNORE,
                Consumer { error -> handleFatalError(error) }
        )

        // Selection errors are reported but not fatal, and completion does nothing, whereas the
        // homework screen rebinds its callback at that point.
        speakable.selectEvents().subscribe(
                NoopIntegerConsumer.IGNORE,
                Consumer { error -> handleError(error) },
                NoopAction
        )

        postAction { speakable.reset() }

        loadItem(index, false, loader.subscribed(homework.subject))

        return speakable
    }

    override fun refreshSpeakable() {
        loadItem(currentIndex, true, loader.subscribed(homework.subject))
    }

    override fun reloadData() {
        loadResults(hashMapOf(), mutableListOf(), loader.subscribed(homework.subject))
        super.reloadData()
    }

    override fun requestCourseware(): Observable<String> {
        val request = RepeatRequest()
        request.initialize()
        request.coursewareToken = courseware.coursewareToken

        // The response is passed to handleRepeatResponse, and the empty string only satisfies the
        // return type.
        return invokeRequestBackground(request).map {
            handleRepeatResponse(it)
            ""
        }
    }

    /**
     * Only a successful result moves the player to the item's time, but the item is selected
     * either way.
     */
    override fun onSpeakableResult(index: Int, success: Boolean) {
        if (success) {
            val item = items()[index]
            audioPlayer.seekTo(item.time)
        }

        selectItem(index)
    }

}
