/*
 * Submits a student's answers for an exam set and then opens the result screen. onInitialize reads
 * the exam and subject code from the host activity's intent, rebuilds the question and media
 * repositories from the exam, and lays out pages with MergeLastPageRule. submitAnswerSheet sends
 * the presenter's inputs in an ExamSubmitRequest and, on the main thread, hands the returned exam
 * to onExamResult. onInitialize must run before any submission, because examInfo and subjectCode
 * are lateinit.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ExamSet as ExamInfo
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.request.ExamSubmitRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor

class ExamSubmitFragment : TestablePreviewFragment2() {

    lateinit var examInfo: ExamInfo
    lateinit var subjectCode: String

    private var questionRepo = QuestionIdCollector()
    private var suiteRepo = MediaLoader()

    /**
     * The button stays disabled while the request is in flight, and doFinally re-enables it on
     * both success and error.
     */
    override fun submitAnswerSheet() {
        submitButton.isEnabled = false
        showProgressMessage("正在提交答案")

        val answers = presenter.userInputs
        // Only the answer values are sent, and the map's keys are dropped.
        val mutableAnswers = answers.values.toMutableList()
        val request = ExamSubmitRequest().apply {
            setSubmitPath()
            setExam(examInfo)
            addAnswerInputs(mutableAnswers)
        }
        performRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { submitButton.isEnabled = true }
            .subscribe({ onExamResult(it) }, { showError(it) })
    }

    /**
     * Dismisses the progress dialog, records a tracking event, and passes the returned exam, the
     * pages, the paper id and the subject code to the result screen. It then finishes the current
     * activity.
     */
    fun onExamResult(examInfo: ExamInfo) {
        appActivity().dismissDialog()
        appActivity().mixpanel.track("学生完成错题练习", examInfo)
        startActivity(accountActivity().intentFor<ExamResultActivity>(
            "exam" to examInfo,
            "pages" to pages,
            "time" to paperId,
            "subjectCode" to subjectCode
        ))
        appActivity().finish()
    }

    override fun onInitialize() {
        super.onInitialize()
        // The intent must carry both a serializable "exam" extra and a "subjectCode" string, or
        // one of these two lines throws.
        examInfo = activity!!.intent.getSerializableExtra("exam") as ExamInfo
        subjectCode = activity!!.intent.getStringExtra("subjectCode")!!
        questionRepo = examInfo.exam.buildQuestionRepo()
        suiteRepo = examInfo.exam.buildSuiteRepo()
        // The pages have to be built after both repositories are replaced, because the rule reads
        // the exam entries through them.
        val pageBuilder = MergeLastPageRule(true)
        pageBuilder.process(examInfo.exam.testPaperEntries, questionRepo, suiteRepo)
        pages = pageBuilder.buildPages()
    }

    override fun setPosition(position: Int) {
    }
}
