/*
 * Shows a read-only, full-screen preview of a test paper. It fetches the paper by the courseware
 * token, builds question and suite lookups from the response, and renders each entry as a view
 * inside contentLayout. onInitialize must create and set up the AnswerInputManager before
 * loadTestPaper runs, because the response handler stores the lookups on it and renderEntries
 * reads questions and suites back from it. The presenter is set to be neither interactive nor
 * expanded, and its speech resources are released in onDestroy.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.BlockType
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.AnswerInputManager
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.QuestionView
import com.ll100.leaf.ui.common.testable.ViewStyle
import com.ll100.leaf.utils.DimensionUtils
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.request.TestPaperInfoRequest
import app.metadata.Version
import com.franmontiel.fullscreendialog.FullScreenDialogContent
import com.franmontiel.fullscreendialog.FullScreenDialogController
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.dialog_preview_view_full)
class TestPaperPreviewFragment : BaseFragment(), FullScreenDialogContent {

    lateinit var presenter: AnswerInputManager
    lateinit var courseware: Courseware
    var questionRepo = QuestionIdCollector()
    var suiteRepo = MediaLoader()

    val contentLayout: LinearLayout by bindView(R.id.content_layout)


    fun addContentView(formattedContent: List<ContentNode>, props: ViewStyle) {
        val contentView = ContentLayout(baseActivity())
        contentView.renderContent(formattedContent, props)
        contentLayout.addView(contentView)
    }

    fun renderEntries(entries: List<TestPaperEntry>) {
        // Old views are cleared at once, while the new ones are added only in the posted block
        // below.
        contentLayout.removeAllViews()
        // Entries are laid out after measuring so the content width is known
        contentLayout.post {
            entries.forEach {
                val width = contentLayout.measuredWidth
                val textColor = ContextCompat.getColor(baseActivity(), R.color.testable_text_color)
                val props = ViewStyle(17f, width, -1L, textColor)
                // Question entries get a question view and, depending on type, option rows or a
                // text area. Other entries are rendered as content.
                if(it.isQuestion) {
                    val contextActivity = baseActivity()
                    val questionView = QuestionView(contextActivity, null)
                    val questionNo = it.questionNo
                    // A null question id is looked up as -1L. The !! throws when the presenter's
                    // repo has no question for the id.
                    val question = presenter.questionRepo.idIndex.getLast(it.questionId ?: -1L)!!
                    // Question views are sized to the screen width, while content blocks use the
                    // measured width of contentLayout.
                    val questionProps = QuestionProps(15f, DimensionUtils.screenWidth(baseActivity()), question, questionNo, presenter, it.id, ContextCompat.getColor(baseActivity(), R.color.testable_text_color), true, true)
                    questionView.renderContent(questionProps)
                    contentLayout.addView(questionView)

                    // Only select and boolean questions get option rows. Each row is bound, has
                    // its mark cleared and is indented 20 pixels on the left. Types other than
                    // these and textarea show only the question view.
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        question.options.forEach { option ->
                            val optionView = OptionView(baseActivity())
                            optionView.bind(option, questionProps)
                            optionView.clearMark()
                            optionView.setPadding(20, 0, 0, 0)
                            contentLayout.addView(optionView)
                        }
                    }
                    if (question.type == QuestionType.textarea) {
                        val questionTextAreaView = QuestionTextAreaView(baseActivity(), questionProps)
                        questionTextAreaView.bindQuestion()
                        // The text area is made focusable in touch mode so that a tap can give it
                        // focus.
                        questionTextAreaView.textArea.isFocusableInTouchMode = true
                        contentLayout.addView(questionTextAreaView)
                    }
                } else {
                    // Suite entries take their content from the suite repo by suiteId, and the !!
                    // throws if the id or the suite is missing. All other blocks render the
                    // entry's own formattedContent.
                    if (it.type == BlockType.suite) {
                        val suite = presenter.suiteRepo.idIndex.getLast(it.suiteId!!)!!
                        addContentView(suite.formattedContent, props)
                    } else {
                        addContentView(it.formattedContent, props)
                    }
                }
            }

            // Runs only after every entry has been added. Only QuestionView children are touched,
            // so option rows, text areas and content blocks are skipped.
            for (i in 0 until contentLayout.childCount) {
                val contentView = contentLayout.getChildAt(i)
                if (contentView is QuestionView) {
                    contentView.releaseChildren()
                }
            }
        }
    }

    fun loadTestPaper() {
        val request = TestPaperInfoRequest()
        request.setPath()
        request.setToken(courseware.token)
        baseActivity().request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resp ->
                questionRepo = resp.buildQuestionRepo()
                suiteRepo = resp.buildSuiteRepo()

                presenter.questionRepo = questionRepo
                presenter.suiteRepo = suiteRepo

                renderEntries(resp.testPaperEntries)
            }, { error ->
                baseActivity().showError(error)
            })
    }

    /**
     * Pending speech is cancelled before the synthesizer is destroyed, and both happen before the
     * base class is torn down.
     */
    override fun onDestroy() {
        presenter.tts.cancelPending()
        presenter.tts.synthesizer.destroy()

        super.onDestroy()
    }

    override fun onInitialize() {
        super.onInitialize()
        presenter = AnswerInputManager(baseActivity())
        presenter.ready = true
        presenter.expanded = false
        presenter.interactive = false
        // Both arguments are cast to non-null types, so a missing argument fails here instead of
        // passing on a null.
        courseware = arguments?.getSerializable("courseware") as Courseware
        presenter.language = arguments?.getSerializable("subjectCode") as String
        loadTestPaper()
    }

    /**
     * The dialog callbacks do no work, and confirm and discard both return false.
     */
    override fun onDialogCreated(event: FullScreenDialogController?) {
    }

    override fun onConfirmClick(event: FullScreenDialogController?): Boolean {
        return false
    }

    override fun onDiscardClick(event: FullScreenDialogController?): Boolean {
        return false
    }
}
