/*
 * Displays a read-only preview of test paper entries, reading the suite id, questions, entries and
 * two display flags from the launching intent. onSessionReady gathers the questions into a
 * QuestionIdCollector and passes everything to showEntries, which rebuilds the content layout once
 * for each new suite id. Question entries become a QuestionView followed by option rows or a text
 * area, depending on the question type, and other entries become formatted content blocks. The
 * close button finishes with the preview result code.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.utils.DimensionUtils
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import app.metadata.Version
import viewbinding.bindView

@Version(R.layout.dialog_preview_view)
class QuestionSuiteDialog: AppActivity() {
    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    val closeButton: FloatingDraggableActionButton by bindView(R.id.close_button)

    /**
     * Id of the suite currently rendered; it stays null until showEntries first runs.
     */
    private var suiteId: Long? = null

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // Missing extras throw here, while getLong and getBoolean fall back to 0 and false for
        // absent keys.
        var bundle = intent.extras!!
        val suiteId = bundle.getLong("suiteId")
        val questions = bundle.getSerializable("questions") as List<Question>
        val entries = bundle.getSerializable("entries") as List<TestPaperEntry>
        val showExtra = bundle.getBoolean("showExtra")
        val showAdvanced = bundle.getBoolean("showAdvanced")
        val questionRepo = QuestionIdCollector().also { for (q in questions) { it.add(q) } }

        showEntries(suiteId, entries, showExtra, showAdvanced, questionRepo)

        closeButton.setOnClickListener {
            setResult(ResultCodes.PREVIEW_BUTTON_RESULT_CODE)
            finish()
        }
    }

    fun addFormattedContent(formattedContent: List<ContentNode>, props: ViewStyle) {
        val blockView = ContentLayout(this)
        blockView.renderContent(formattedContent, props)
        contentLayout.addView(blockView)
    }

    fun showEntries(_suiteId: Long?, entries: List<TestPaperEntry>, _showExtra: Boolean, _showAdvanced: Boolean, questionRepo: QuestionIdCollector) {
        // Repeat calls for the same id are ignored: with the field at 5, a second call with 5
        // returns without touching the views.
        if (suiteId == _suiteId) {
            return
        }
        suiteId = _suiteId
        val imm = AnswerInputManager(this).apply {
            ready = true
        }
        contentLayout.removeAllViews()
        // Rendering waits on the view's message queue so that measuredWidth reflects a completed
        // layout instead of zero.
        contentLayout.post {
            for (entry in entries) {
                val videoWidth = contentLayout.measuredWidth
                val baseStyle = ViewStyle(17f, videoWidth, -1L, ContextCompat.getColor(this, R.color.testable_text_color))

                if (entry.isQuestion) {
                    val questionView = QuestionView(this, null)
                    val questionNo = entry.questionNo
                    // The !! throws if an entry marked as a question has no questionId, and an id
                    // the collector doesn't hold stops rendering with a NullPointerException just
                    // below.
                    val question = questionRepo.idIndex.getLast(entry.questionId!!)
                    // Question views use the full screen width and 15f text, unlike plain content
                    // blocks, which use the layout's measured width and 17f.
                    val width = DimensionUtils.screenWidth(this)
                    if (question == null) {
                        throw NullPointerException()
                    }
                    val props = QuestionProps(
                        15f, width, question, questionNo, imm,
                        entry.id,
                        ContextCompat.getColor(this, R.color.testable_text_color),
                        _showExtra,
                        _showAdvanced
                    )
                    questionView.renderContent(props)
                    contentLayout.addView(questionView)

                    // Only select and boolean questions get option rows, each indented 20 pixels
                    // on the left; textarea questions get an editable area instead, and other
                    // types get neither.
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        for (option in question.options) {
                            val optionView = OptionView(this)
                            optionView.bind(option, props)
                            optionView.clearMark()
                            optionView.setPadding(20, 0, 0, 0)
                            contentLayout.addView(optionView)
                        }
                    }

                    if (question.type == QuestionType.textarea) {
                        val view = QuestionTextAreaView(this, props)
                        view.bindQuestion()
                        view.textArea.isFocusableInTouchMode = true
                        contentLayout.addView(view)
                    }
                } else {
                    addFormattedContent(entry.formattedContent, baseStyle)
                }
            }

            // Runs after every entry has been added, and touches only direct children that are
            // QuestionView instances.
            for (i in 0 until contentLayout.childCount) {
                val view = contentLayout.getChildAt(i)
                if (view is QuestionView) {
                    view.releaseChildren()
                }
            }
        }
    }
}
