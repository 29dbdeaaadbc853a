package com.ll100.leaf.ui.common.testable

import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.v3.model.Homework
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.Paper
import com.ll100.leaf.v3.model.TestPaperInfo
import com.ll100.leaf.v3.model.Workathon
import com.ll100.leaf.request.SubmitAnswerSheetRequest

@Version(R.layout.fragment_testable_preview)
open class TestablePreviewFragment : TestablePreviewFragment2() {

    lateinit var homework3: Homework
    lateinit var testPaper3: Paper
    lateinit var workathon3: Workathon
    lateinit var testPaperInfo: TestPaperInfo

    /**
     * The completion event is tracked before the base class handles the finished sheet.
     */
    override fun finishWithAnswerSheet(answerSheet: HomeworkRecord, finished: Boolean) {
        testableActivity.eventTracker.trackWithProps("学生完成作业练习", testPaper3, answerSheet, workathon3, homework3)
        super.finishWithAnswerSheet(answerSheet, finished)
    }

    /**
     * The button is disabled to block a second submission while the request runs and is enabled
     * again when it ends, whether it succeeds or fails.
     */
    override fun submitAnswerSheet() {
        this@TestablePreviewFragment.submitButton5.isEnabled = false
        this@TestablePreviewFragment.showProgressMessage("正在提交答案")
        val answerSheet = testableActivity.answerSheet!!
        val runner = testableActivity.answerSheetSubmitter.prepare().J {
            // All recorded answers are sent, taken from the catalog values.
            val testableAnswersRemote = testableActivity.inputRepo.answerRecordCatalog.map { it.value }
            val request = SubmitAnswerSheetRequest()
            request.prepare()
            request.homework(homework3.id)
            request.answerSheet(answerSheet.id)
            request.testPaper(this@TestablePreviewFragment.getPaperId())
            request.answers(testableAnswersRemote)
            performRequest(request)
        }
        runner.V(d.a.n.c.a_2.a()).y {
            this@TestablePreviewFragment.submitButton5.isEnabled = true
        }.k0({
            this@TestablePreviewFragment.finishWithAnswerSheet(it, true)
        }, {
            this@TestablePreviewFragment.showError(it)
        })
    }

    @Throws(AccountInvalidException::class)
    override fun onInitialize() {
        super.onInitialize()

        // These extras must be present in the launching intent; a missing one fails the cast and
        // stops initialisation.
        homework3 = activity!!.intent.getSerializableExtra("homework3") as Homework
        testPaperInfo = testableActivity.intent.getSerializableExtra("testPaperInfo") as TestPaperInfo

        testPaper3 = testPaperInfo.testPaper
        workathon3 = activity!!.intent!!.getSerializableExtra("workathon3") as Workathon

        // With no partition on the homework, every entry is used; otherwise only entries of that
        // partition.
        val testPaperPartitionId = homework3.testPaperPartitionId
        val entries = when (testPaperPartitionId) {
            null -> testPaperInfo.testPaperEntries
            else -> testPaperInfo.testPaperEntries.filter { it.partitionId == testPaperPartitionId }
        }

        val paperPageRule = MergeLastPageRule(true)
        paperPageRule.addEntries(entries, testPaperInfo.buildQuestionRepo(), testPaperInfo.buildSuiteRepo())
        pages = paperPageRule.buildPages()
        collectedEntries = testPaper3.partitions

        i.a.a_2.b("Homework: %s", homework3.id)
    }
}
