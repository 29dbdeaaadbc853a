/*
 * Previews a courseware's test paper in a dialog by fetching its entries and building one view per
 * entry inside a vertical layout. onCreateContent sets up the shared presenter and reads the
 * courseware argument, then starts the request. The response reaches showEntries on the main
 * thread, and showEntries builds the views. All question and option views share that presenter,
 * and onDestroy releases its holder and renderer.
 */
package com.ll100.leaf.ui.teacher_homework

import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.v3.model.Courseware
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.FormattedContent
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.BaseDialogFragment
import com.ll100.leaf.ui.common.testable.ContentView
import com.ll100.leaf.ui.common.testable.EntryProps
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionView
import com.ll100.leaf.ui.common.testable.TestPaperPresenter
import com.ll100.leaf.ui.common.testable.TextAreaQuestionView
import com.ll100.leaf.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers

@c.k.a.a_2(R.layout.dialog_preview_view_full)
class TeacherTestPaperPublishPreviewDialog: BaseDialogFragment(), c.g.a.a_2 {
    val contentLayout: LinearLayout by f.a_2.b(this, R.id.content_layout)

    /**
     * Passed to every QuestionProps, so it must be configured before showEntries runs; onDestroy
     * also reads it, which needs onCreateContent to have assigned it first.
     */
    lateinit var presenter: TestPaperPresenter
    lateinit var courseware: Courseware

    override fun onCreateContent() {
        super.onCreateContent()

        // The flags are set before any view is bound, so every question view sees an editable
        // preview with scores and analysis hidden.
        presenter = TestPaperPresenter(activity)
        presenter.editable = true
        presenter.showScore = false
        presenter.showAnalysis = false
        // The dialog needs a Serializable Courseware under the "courseware" key; if it is missing,
        // the null value fails the cast to the non-null type and throws.
        courseware = arguments?.getSerializable("courseware") as Courseware
        // Runs only after the courseware is assigned, because the request reads its id.
        loadEntries()
    }

    override fun onDestroy() {
        val presenter = presenter
        // The holder is cleared before its renderer is destroyed, and both happen before the
        // fragment's own teardown.
        presenter.holder.clear()
        presenter.holder.renderer.destroy()
        super.onDestroy()
    }

    fun showEntries(entries: List<TestPaperEntry>) {
        // Old children are removed first, so a second load replaces the entries instead of
        // appending copies.
        contentLayout.removeAllViews()
        // Build the views after layout so that the measured width is known
        contentLayout.post {
            for (entry in entries) {
                // Non-question content takes its width from the measured layout, while
                // QuestionProps below uses ViewUtils.getWidth(activity).
                val entryProps = EntryProps(17f, contentLayout.measuredWidth, -1, ContextCompat.getColor(activity, R.color.testable_text_color))
                if (entry.isQuestion) {
                    val questionView = QuestionView(activity, null)
                    val questionNo = entry.questionNo
                    // Question entries must carry a question, or the !! throws.
                    val question = entry.question!!
                    val questionProps = QuestionProps(15f, ViewUtils.getWidth(activity), question, questionNo, presenter, entry.id, ContextCompat.getColor(activity, R.color.testable_text_color), true, true)
                    questionView.bind(questionProps)
                    contentLayout.addView(questionView)

                    // Only select and boolean questions get option rows, each indented 20 px on
                    // the left.
                    if (question.type === QuestionType.select || question.type === QuestionType.boolean) {
                        for (option in question.options) {
                            val optionView = OptionView(activity)
                            optionView.bind(option, questionProps)
                            optionView.render()
                            optionView.setPadding(20, 0, 0, 0)
                            contentLayout.addView(optionView)
                        }
                    }

                    // Textarea questions get an input area that can take focus from touch.
                    if (question.type === QuestionType.textarea) {
                        val questionEssayView = TextAreaQuestionView(activity, questionProps)
                        questionEssayView.bind()
                        questionEssayView.textArea.isFocusableInTouchMode = true
                        contentLayout.addView(questionEssayView)
                    }
                } else if (entry.type === EntryType.suite) {
                    // Suite entries show the suite's content; every other non-question entry shows
                    // its own formatted content.
                    addFormattedContent(entry.suite!!.formattedContent, entryProps)
                } else {
                    addFormattedContent(entry.formattedContent, entryProps)
                }
            }

            // A second pass refreshes the question views once every entry view has been added.
            for (i in 0 until contentLayout.childCount) {
                val view = contentLayout.getChildAt(i)
                if (view is QuestionView) {
                    view.refresh()
                }
            }
        }
    }

    fun loadEntries() {
        // The request asks for entries of this courseware only; results are observed on the main
        // thread because showEntries changes views, and failures go to the activity's error
        // handler.
        activity.request(TestPaperRequest().apply {
            includeEntries()
            setCoursewareId(courseware.id)
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ it ->
                showEntries(it.entries)
        }, { exception ->
            activity.handleError(exception)
        })
    }

    /**
     * Each call appends one ContentView at the end of the layout, after the views already added.
     */
    fun addFormattedContent(formattedContent: List<FormattedContent>, entryProps: EntryProps) {
        val essay = ContentView(activity)
        essay.bind(formattedContent, entryProps)
        contentLayout.addView(essay)
    }

    /**
     * These event callbacks do nothing; b and c always return false.
     */
    override fun a(event: c.g.a.b_2): Unit = Unit

    override fun b(event: c.g.a.b_2): Boolean = false

    override fun c(event: c.g.a.b_2): Boolean = false
}
