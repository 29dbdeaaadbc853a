/*
 * Runs a test paper in revision mode. It reads the papers and any earlier revision items from the
 * intent, builds the revision pages, and shows a submit action on the last page. Submitting is
 * refused when no answer is stored. Otherwise it sends every stored answer with the homework
 * paper, posts the returned answer sheet on the EventBus and opens a RevisionDialog. From that
 * dialog the student either closes this activity or starts a new RevisionPageActivity for the same
 * papers with the chosen revision items, so each revision round runs in a fresh activity.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import com.ll100.leaf.client.SubmitHomeworkRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.RevisionItem
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.AudioFileUtils
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

class RevisionPageActivity : BaseTestActivity() {

    var answerSheet : AnswerSheet? = null
    lateinit var testPaper: TestPaper
    lateinit var homeworkPaper: HomeworkPaper

    override fun prepareData() {
        testPaper = intentExtras().get("testPaper") as TestPaper
        homeworkPaper = intentExtras().get("homeworkPaper") as HomeworkPaper
        // A missing revisionItems extra becomes an empty list, so a first round restores nothing.
        var revisionItems = serializableExtra("revisionItems") as List<RevisionItem>? ?: mutableListOf()

        // Restoring comes before loadEntries, so the currentRevisionItems() passed there reflect
        // the restored items.
        restoreRevisionItems(revisionItems)
        k.a.a_2.a("TestPaper: %s", testPaper.id);

        loadEntries(testPaper.entries, currentRevisionItems())

        showTitle(testPaper.name)
    }

    override fun onPageChanged(position: Int) {
        super.onPageChanged(position)
        // Only the last page gets the submit action; for example, with 5 pages that is position 4.
        if (position >= pageCount() - 1) {
            actionTextView()!!.visibility = View.VISIBLE
            actionTextView()!!.text = "提交"
            actionTextView()!!.setOnClickListener {
                checkBeforeSubmit()
            }
        }
    }

    override fun bindEntries(entries: List<TestPaperEntry>, revisionItems: List<RevisionItem>) {
        super.bindEntries(entries, revisionItems)
        showPages(TestablePageBuilder.forRevision(entries, null, null, this, pageSettings(), revisionItems))
    }

    private fun checkBeforeSubmit() {
        val answerInputs = answerStore().answers().values
        // An empty answer map blocks submission with an error instead of sending a blank paper.
        if (answerInputs.isEmpty()) {
            showErrorMessage("不能交白卷")
            return
        }
        submitAnswers()
    }

    fun submitAnswers() {
        showProgress("正在提交答案")
        val submitHomeworkRequest = SubmitHomeworkRequest()
        submitHomeworkRequest.prepare()
        submitHomeworkRequest.setHomeworkPaper(homeworkPaper)
        // The answers are read from the store at submit time, taking every stored value.
        submitHomeworkRequest.setAnswerInputs(answerStore().answers().values.toList())
        sendRequest(submitHomeworkRequest)
            .a(d.a.n.c.a_2.a())
            .a(d.a.p.a_2 { hideProgress()
                // Hides the progress and cleans up the recorded audio file of every stored answer
                // by its answerAudioUrl.
                answerStore().answers().values.forEach { item -> AudioFileUtils.cleanUp(item.answerAudioUrl) }
            })
            .a(d.a.p.d_2 { answerSheet ->
                this.answerSheet = answerSheet
                EventBus.getDefault().b(this.answerSheet)
                // The dialog receives the answer sheet, the ids of the answered questions, both
                // actions and the current revision items.
                RevisionDialog(this@RevisionPageActivity, this.answerSheet, answerStore().answers().values.map { it.questionId }, revisionAction(), dismissDialogAction(), this.currentRevisionItems() as MutableList<RevisionItem>).show()
            }, d.a.p.d_2<Throwable> { ex ->
                this@RevisionPageActivity.handleError(ex)
            })
    }

    /**
     * Closing the dialog also finishes this activity.
     */
    fun dismissDialogAction(): (RevisionDialog) -> Unit = {
        it.dismiss()
        finish()
    }

    /**
     * Passes the same test and homework papers, testing set to true and the chosen revision items
     * to a new RevisionPageActivity with request code 0, then finishes this one.
     */
    fun revisionAction(): (List<RevisionItem>) -> Unit = { revisionItems ->
        val params = intentParams().create()
        params.put("testPaper", testPaper)
        params.put("homeworkPaper", homeworkPaper)
        startActivityForResult(org.jetbrains.anko.e.a_2.a(this, RevisionPageActivity::class.java,
            "testing" to true,
            *params.toPairs(),
            "revisionItems" to (revisionItems as Serializable)
        ), 0)
        finish()
    }
}
