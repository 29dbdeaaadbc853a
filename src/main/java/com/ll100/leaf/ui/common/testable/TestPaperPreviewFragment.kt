/*
 * Previews a test paper. On initialization it reads the paper bundle and answer sheet from the
 * activity's intent, lays the bundle's entries out into pages with question-page merging on, and
 * uses the paper's partitions as the collected entries. Submitting waits for the upload manager to
 * go idle, sends all user inputs in one request, and then finishes with the returned answer sheet
 * or shows the error.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperBundle as TestPaperInfo
import com.ll100.leaf.request.TestPaperAnswerSheetSubmitRequest
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

@Version(R.layout.fragment_testable_preview)
open class TestPaperPreviewFragment : TestablePreviewFragment2() {
    lateinit var testPaperInfo: TestPaperInfo
    lateinit var testPaper: Paper
    lateinit var answerSheet3: AnswerSheet

    @Throws(AccountInvalidException::class)
    override fun onInitialize() {
        super.onInitialize()

        // Both extras are cast without checks, so onInitialize throws if either one is missing or
        // of another type.
        testPaperInfo = testableActivity.intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
        testPaper = testPaperInfo.testPaper
        answerSheet3 = activity!!.intent!!.getSerializableExtra("answerSheet3") as AnswerSheet

        // process
        val pageBuilder = MergeLastPageRule(true)
        // Pages are read only after process has been given the entries and both repositories.
        pageBuilder.process(testPaperInfo.testPaperEntries, testPaperInfo.buildQuestionRepo(), testPaperInfo.buildSuiteRepo())

        pages = pageBuilder.buildPages()
        collectedEntries = testPaperInfo.testPaper.partitions
    }

    override fun submitAnswerSheet() {
        submitButton.isEnabled = false
        showProgressMessage("正在提交答案")
        // The request is built and sent only once the upload manager reports idle, so the user
        // inputs are read at that point. The button is re-enabled whether the chain succeeds or
        // fails.
        testableActivity.uploadManager.whenIdle().flatMap(Function {
            val answers = ArrayList(testableActivity.presenter.userInputs.values)
            val request = TestPaperAnswerSheetSubmitRequest().apply {
                prepare()
                setTestPaper(testPaper.id)
                setAnswerSheet(answerSheet3.id)
                setSpentTime(paperId)
                setSchoolbook(schoolbook)
                setAnswerInputs(answers)
            }
            performRequest(request)
        }).observeOn(AndroidSchedulers.mainThread()).doFinally(Action {
            submitButton.isEnabled = true
        }).subscribe(Consumer<AnswerSheet> {
            finishWithAnswerSheet(it, true)
        }, Consumer<Throwable> {
            showError(it)
        })
    }
}
