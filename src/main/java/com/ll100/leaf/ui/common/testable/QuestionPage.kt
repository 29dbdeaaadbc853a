/*
 * A page that holds one or more questions together with their test paper entries. The create
 * factory picks a subclass from the question's type. Pages of the same type that both have a
 * column can be merged, with the other page's entries and questions put in front. resetView
 * reports to the view whether recording is possible.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model2.QuestionType
import io.reactivex.Observable

open class QuestionPage : TestablePage {
    open var column: Int? = null
    val questions = mutableListOf<Question>()
    private var questionType: QuestionType? = null

    constructor(entry: TestPaperEntry, question: Question) : this(mutableListOf(entry), question)

    /**
     * entryId and column come from the first entry, and first() throws on an empty list.
     */
    constructor(entries: MutableList<TestPaperEntry>, question: Question) : super(entries) {
        entries.first().let {
            this.entryId = it.id
            this.column = it.column
        }
        this.questions.add(question)
        // The type is fixed from the first question at construction, and merging does not change
        // it.
        this.questionType = this.questions.first().type
    }

    /**
     * Calls onPageSelected and then onPageRemoved, in that order.
     */
    override fun accept(visitor: PageListener) {
        visitor.onPageSelected(this)
        visitor.onPageRemoved(this)
    }

    override fun resetView(view: RecognitionCallback, suitePageRepo: SuiteCatalogModel) {
        super.resetView(view, suitePageRepo)
        // A page with no questions always reports recording as possible.
        if (questions.isEmpty()) {
            return view.onRecordingChanged(true)
        }
        // true only when every question belongs to a suite that has pages
        val recordable = questions.all { it.suiteId?.let { suiteId -> suitePageRepo.suiteId.getAll(suiteId).isNotEmpty() } == true }
        view.onRecordingChanged(recordable)
        return
    }

    open fun isMergeableWith(page: TestablePage): Boolean {
        // Both columns must be non-null, but they do not have to be equal.
        return page is QuestionPage && questionType == page.questionType && column != null && page.column != null
    }

    open fun submitAnswer(context: AnswerListener, view: RecognitionCallback): Observable<String> {
        // Returns a single "OK" without sending anything.
        return Observable.just("OK")
    }

    companion object {
        fun create(entry: TestPaperEntry, question: Question): QuestionPage {
            // Types not matched below fall through to a plain QuestionPage.
            if (question.type == QuestionType.input) {
                return QuestionEntryVariant(entry, question)
            } else if (question.type == QuestionType.char) {
                return EntryAttachment(entry, question)
            } else if (question.type == QuestionType.textarea) {
                return QuestionInputsFetcher(entry, question)
            } else if (question.type == QuestionType.dialog) {
                return QuestionPage2(entry, question)
            } else if (question.type == QuestionType.speech) {
                return EntryQuestionItem(entry, question)
            } else if (question.type == QuestionType.repeat) {
                return EntryQuestionState(entry, question)
            }
            return QuestionPage(entry, question)
        }
    }

    fun getQuestionList() = questions

    /**
     * Exposes the same list as getQuestionList under the JVM name questionList.
     */
    val questionList: MutableList<Question> @JvmName("questionList") get() = questions

    open fun mergeFrom(page: TestablePage) {
        // The other page's items go first, so merging page A into page B gives A's entries
        // followed by B's.
        entries.addAll(0, page.entries)
        if (page is QuestionPage) {
            questions.addAll(0, page.questions)
        }
    }
}
