/*
 * Shows a test paper for answering and submits the finished sheet. onInitialize reads the paper
 * bundle and the answer sheet from the host's intent, then builds pages with
 * MergeLastPageRule(true). submitAnswerSheet waits for uploads to go idle and sends all user
 * inputs in one AnswerSheetSubmitRequest. On success it finishes with the sheet the server
 * returns, tracking the event first.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.request.AnswerSheetSubmitRequest
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.fragment_testable_preview)
open class TestPaperPreviewActivity : TestablePreviewFragment2() {

    lateinit var answerSheet3: HomeworkRecord
    lateinit var testPaper: Paper
    lateinit var testPaperInfo: PaperBundle

    /**
     * The isLastPage argument is ignored; super always receives true.
     */
    override fun finishWithAnswerSheet(answerSheet: HomeworkRecord, isLastPage: Boolean) {
        // schoolbook!! throws if no schoolbook is set.
        testableActivity.mixpanel.trackWithProps("学生完成自学练习", schoolbook!!, testPaper, answerSheet)
        super.finishWithAnswerSheet(answerSheet, true)
    }

    override fun submitAnswerSheet() {
        // Disabled while the request runs; the doFinally callback re-enables it whether submission
        // succeeds or fails.
        submitButton.isEnabled = false
        showProgressMessage("正在提交答案")
        testableActivity.uploadManager.whenIdle()
            .flatMap {
                // The request is built inside flatMap, so inputs are read only after whenIdle
                // emits; only the map's values are sent.
                val userInputs = testableActivity.inputManager.userInputs.map { it.value }
                AnswerSheetSubmitRequest().apply {
                    setSubmitPath()
                    setTestPaper(this@TestPaperPreviewActivity.testPaper.id)
                    setAnswerSheet(this@TestPaperPreviewActivity.answerSheet3.id)
                    setSpentTime(this@TestPaperPreviewActivity.paperId)
                    setSchoolbook(this@TestPaperPreviewActivity.schoolbook)
                    addAnswerInputs(userInputs)
                }.let { performRequest(it) }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                submitButton.isEnabled = true
            }
            .subscribe(
                { answerSheet ->
                    finishWithAnswerSheet(answerSheet, true)
                },
                {
                    // On failure the error is shown, and doFinally re-enables the button just as
                    // it does on success.
                    showError(it)
                }
            )
    }

    @Throws(AccountInvalidException::class)
    override fun onInitialize() {
        super.onInitialize()

        // The bundle comes from testableActivity's intent and answerSheet3 from activity's intent.
        // Each cast throws if its extra is missing.
        val testPaperInfo = testableActivity.intent.getSerializableExtra("testPaperInfo") as PaperBundle
        this.testPaperInfo = testPaperInfo
        this.testPaper = testPaperInfo.testPaper
        this.answerSheet3 = activity!!.intent.getSerializableExtra("answerSheet3") as HomeworkRecord

        // process must run on the entries and both repos before buildPages supplies the page list.
        val strategy = MergeLastPageRule(true)
        strategy.process(testPaperInfo.testPaperEntries, testPaperInfo.buildQuestionRepo(), testPaperInfo.buildSuiteRepo())

        pages = strategy.buildPages()
        // collectedEntries is taken from the paper's partitions, not from the built pages.
        collectedEntries = testPaper.partitions
    }

}
