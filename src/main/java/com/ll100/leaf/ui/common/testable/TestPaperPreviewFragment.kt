package com.ll100.leaf.ui.common.testable

import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.v3.model.AnswerSheet
import com.ll100.leaf.model.Paper
import com.ll100.leaf.v3.model.TestPaperInfo
import com.ll100.leaf.request.TestPaperAnswerSheetSubmitRequest
import d.a.p.a_2
import d.a.p.d_2
import d.a.p.g_2

@c.l.a.a_2(R.layout.fragment_testable_preview)
open class TestPaperPreviewFragment : TestablePreviewFragment2() {
    lateinit var testPaperInfo: TestPaperInfo
    lateinit var testPaper: Paper
    lateinit var answerSheet3: AnswerSheet

    @Throws(AccountInvalidException::class)
    override fun onInitialize() {
        super.onInitialize()

        // Both extras must be present and of the cast type, or initialisation throws.
        testPaperInfo = activity().intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
        testPaper = testPaperInfo.testPaper
        answerSheet3 = activity!!.intent!!.getSerializableExtra("answerSheet3") as AnswerSheet

        // process
        val pageBuilder = MergeLastPageRule(true)
        // Pages must be processed before buildPages is called.
        pageBuilder.process(testPaperInfo.testPaperEntries, testPaperInfo.buildQuestionRepo(), testPaperInfo.buildSuiteRepo())

        pages = pageBuilder.buildPages()
        setCollectedEntries(testPaperInfo.testPaper.partitions)
    }

    override fun submitAnswerSheet() {
        // Disabled to block repeat submission; re-enabled in the terminate handler below whether
        // the request succeeds or fails.
        submitButton5.isEnabled = false
        showProgressMessage("正在提交答案")
        // Pending uploads are drained first so the answers sent include uploaded content.
        activity().uploadQueue().drain().J(g_2 {
            val answers = ArrayList(activity().answerStore().answerInputs().values)
            val request = TestPaperAnswerSheetSubmitRequest().apply {
                prepare()
                setTestPaper(testPaper.id)
                setAnswerSheet(answerSheet3.id)
                setSpentTime(paperId)
                setSchoolbook(schoolbook)
                setAnswerInputs(answers)
            }
            performRequest(request)
        }).V(d.a.n.c.a_2.a()).y(a_2 {
            submitButton5.isEnabled = true
        }).k0(d_2<AnswerSheet> {
            finishWithAnswerSheet(it, true)
        }, d_2<Throwable> {
            showError(it)
        })
    }
}
