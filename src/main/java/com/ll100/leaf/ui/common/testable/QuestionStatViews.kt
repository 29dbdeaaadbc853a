/*
 * Builds AnswerInputManager instances in three preset modes that differ only in their ready,
 * expanded and interactive flags. Each preset first calls createBase, which applies any stored
 * answer inputs, builds and attaches the detail index, loads the entries, and enables the manager
 * only for students. The preset then sets its three flags on the returned manager, so they are set
 * after load has already run.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.User

class QuestionStatViews {
    companion object {
        /**
         * Expanded and interactive, and not yet ready: the answers can still be given (a ready
         * presenter locks them, and ResultCodes adds the submit page only while it is not ready).
         */
        fun buildFull(
            entries: List<TestPaperEntry>,
            questionRepo: QuestionIdCollector,
            suiteRepo: MediaLoader,
            detailIndex: QuestionDetailIndex?,
            answerInputs: List<AnswerInput>?,
            context: Context,
            account: User,
            revisionItems: List<QuestionState>,
        ): AnswerInputManager {
            val manager = createBase(entries, questionRepo, suiteRepo, detailIndex, answerInputs, context, account, revisionItems)
            manager.ready = false
            manager.expanded = true
            manager.interactive = true
            return manager
        }

        /**
         * Ready but collapsed and not interactive, so it shows the same data as buildFull with
         * answering switched off.
         */
        fun buildPartial(
            entries: List<TestPaperEntry>,
            questionRepo: QuestionIdCollector,
            suiteRepo: MediaLoader,
            detailIndex: QuestionDetailIndex?,
            answerInputs: List<AnswerInput>?,
            context: Context,
            account: User,
            revisionItems: List<QuestionState>,
        ): AnswerInputManager {
            val manager = createBase(entries, questionRepo, suiteRepo, detailIndex, answerInputs, context, account, revisionItems)
            manager.ready = true
            manager.expanded = false
            manager.interactive = false
            return manager
        }

        /**
         * Neither ready, expanded nor interactive; it differs from buildPartial only in leaving
         * ready false.
         */
        fun buildReadOnly(
            entries: List<TestPaperEntry>,
            questionRepo: QuestionIdCollector,
            suiteRepo: MediaLoader,
            detailIndex: QuestionDetailIndex?,
            answerInputs: List<AnswerInput>?,
            context: Context,
            account: User,
            revisionItems: List<QuestionState>,
        ): AnswerInputManager {
            val manager = createBase(entries, questionRepo, suiteRepo, detailIndex, answerInputs, context, account, revisionItems)
            manager.ready = false
            manager.expanded = false
            manager.interactive = false
            return manager
        }

        fun createBase(
            entries: List<TestPaperEntry>,
            questionRepo: QuestionIdCollector,
            suiteRepo: MediaLoader,
            detailIndex: QuestionDetailIndex?,
            answerInputs: List<AnswerInput>?,
            context: Context,
            account: User,
            revisionItems: List<QuestionState>,
        ): AnswerInputManager {
            val manager = AnswerInputManager(context)

            // A null list leaves the manager's answer inputs as construction left them, while an
            // empty list is still passed on.
            if (answerInputs != null) {
                manager.setAnswerInputs(answerInputs)
            }

            // The index is built before it is handed to the manager; a null index skips the build
            // and leaves sheetRepo null.
            detailIndex?.build()
            manager.sheetRepo = detailIndex

            manager.load(entries, questionRepo, suiteRepo, revisionItems)
            // Only student accounts get an enabled manager, whichever preset the caller picked.
            manager.enabled = account.isStudent
            return manager
        }
    }
}
