/*
 * Preview fragment for a homework test paper. onInitialize reads the homework, paper bundle and
 * workathon from the activity intent and builds the pages. submitAnswerSheet sends the student's
 * inputs once the upload manager is idle. A successful submission is tracked and then handed to
 * the base class as finished.
 */
package com.ll100.leaf.ui.common.testable

import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperBundle as TestPaperInfo
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.SubmitAnswerSheetRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

@Version(R.layout.fragment_testable_preview)
open class TestablePreviewFragment : TestablePreviewFragment2() {

    lateinit var homework3: Homework
    lateinit var testPaper3: Paper
    lateinit var workathon3: Workathon
    lateinit var testPaperInfo: TestPaperInfo

    override fun finishWithAnswerSheet(answerSheet: HomeworkRecord, finished: Boolean) {
        // Tracks the completion together with the paper, answer sheet, workathon and homework
        // before the base class handles it.
        testableActivity.mixpanel.trackWithProps("学生完成作业练习", testPaper3, answerSheet, workathon3, homework3)
        super.finishWithAnswerSheet(answerSheet, finished)
    }

    override fun submitAnswerSheet() {
        // The button stays disabled until the request ends, whether it succeeds or fails, which
        // blocks a second submit.
        this@TestablePreviewFragment.submitButton.isEnabled = false
        this@TestablePreviewFragment.showProgressMessage("正在提交答案")
        // If the activity has no answer sheet, this throws before any request is made.
        val answerSheet = testableActivity.answerSheet!!
        // The request is built only after the upload manager reports idle, so the user inputs are
        // read at that moment and not at the click.
        val runner = testableActivity.uploadManager.whenIdle().flatMap {
            val testableAnswersRemote = testableActivity.presenter.userInputs.map { it.value }
            val request = SubmitAnswerSheetRequest()
            request.useSubmitPath()
            request.setHomework(homework3.id)
            request.setAnswerSheet(answerSheet.id)
            request.setSpentTime(this@TestablePreviewFragment.paperId)
            request.addAnswerInputs(testableAnswersRemote)
            performRequest(request)
        }
        // Results arrive on the main thread. Success finishes with finished set to true, and
        // failure shows the error.
        runner.observeOn(AndroidSchedulers.mainThread()).doFinally {
            this@TestablePreviewFragment.submitButton.isEnabled = true
        }.subscribe({
            this@TestablePreviewFragment.finishWithAnswerSheet(it, true)
        }, {
            this@TestablePreviewFragment.showError(it)
        })
    }

    @Throws(AccountInvalidException::class)
    override fun onInitialize() {
        super.onInitialize()

        homework3 = activity!!.intent.getSerializableExtra("homework3") as Homework
        testPaperInfo = testableActivity.intent.getSerializableExtra("testPaperInfo") as TestPaperInfo

        testPaper3 = testPaperInfo.testPaper
        workathon3 = activity!!.intent!!.getSerializableExtra("workathon3") as Workathon

        // With a partition id, only that partition's entries are used; for example, id 2 keeps
        // only entries whose partitionId is 2. Null keeps all entries.
        val testPaperPartitionId = homework3.testPaperPartitionId
        val entries = when (testPaperPartitionId) {
            null -> testPaperInfo.testPaperEntries
            else -> testPaperInfo.testPaperEntries.filter { it.partitionId == testPaperPartitionId }
        }

        // Pages come from the filtered entries, but collectedEntries gets every partition of the
        // paper.
        val paperPageRule = MergeLastPageRule(true)
        paperPageRule.process(entries, testPaperInfo.buildQuestionRepo(), testPaperInfo.buildSuiteRepo())
        pages = paperPageRule.buildPages()
        collectedEntries = testPaper3.partitions

        Timber.d("Homework: %s", homework3.id)
    }
}
