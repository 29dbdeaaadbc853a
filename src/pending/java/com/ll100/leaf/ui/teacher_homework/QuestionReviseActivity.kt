/*
 * Shows one question from a student's answer sheet as a detail fragment plus a list of that
 * question's inputs ordered by questionInputId. Editing an input sends an update request with its
 * score and comment. The returned input replaces the one with the same questionInputId in
 * answerSheet.userInputs, and the screen is rebuilt. Going back writes userInputs into the answer
 * sheet and returns it to the caller.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.client.UserInputUpdateRequest
import com.ll100.leaf.common.BaseActivity
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.v3.model.Workathoner

@c.k.a.a_2(R.layout.activity_question_revise)
class QuestionReviseActivity : BaseActivity() {
    lateinit var questionEntry: TestPaperEntry
    lateinit var homework: Homework
    lateinit var question: Question
    lateinit var answerSheet: AnswerSheet
    lateinit var workathoner: Workathoner
    private var questionSuite: QuestionSuite? = null
    var userInputs: MutableList<AnswerInput> = mutableListOf()
    val recyclerView: RecyclerView by f.a_2.b(this, R.id.question_revise_list)

    /**
     * Orders inputs by ascending questionInputId, so ids 7, 3, 5 become 3, 5, 7; compareValues
     * puts nulls first if the id is nullable.
     */
    class InputIdComparator : Comparator<AnswerInput> {
        override fun compare(a: AnswerInput, b: AnswerInput): Int {
            return compareValues(a.questionInputId, b.questionInputId)
        }
    }

    /**
     * Rebuilds the screen on each call, with a new detail fragment and a new adapter over only the
     * inputs whose questionId matches this question.
     */
    private fun showQuestionInputs(userInputs: List<AnswerInput>) {
        val detailFragment = QuestionDetailFragment.newInstance(
            questionEntry,
            answerSheet,
            workathoner.student.name,
            questionSuite
        )
        supportFragmentManager.a().let {tx ->
            tx.b(R.id.question_revise_fragment_layout, detailFragment)
            tx.a()
        }

        var inputs = userInputs
            .filter {
                it.questionId == question.id
            }
            .sortedWith(InputIdComparator())

        // Each edit the adapter reports is passed to submitInput.
        recyclerView.adapter = AnswerInputAdapter(inputs, questionEntry) { submitInput(it) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ListDividerDecoration(this, DividerItemDecoration.VERTICAL))
    }

    override fun onBackPressed() {
        // Copies the possibly updated list back before the sheet is returned. setResult comes
        // before super, so the result is attached before the activity finishes.
        answerSheet.userInputs = userInputs

        val intent = Intent()
        intent.putExtra("answerSheet", answerSheet)
        setResult(WorkathonersQuestionStateActivity.resultCode, intent)

        super.onBackPressed()
    }


    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // These non-null casts throw if an extra is missing; only questionSuite may be absent.
        questionEntry = intent.getSerializableExtra("questionEntry") as TestPaperEntry
        answerSheet = intent.getSerializableExtra("answerSheet") as AnswerSheet
        workathoner = intent.getSerializableExtra("workathoner") as Workathoner
        questionSuite = intent.getSerializableExtra("questionSuite") as QuestionSuite?
        homework = intent.getSerializableExtra("homework") as Homework

        // Throws if the entry carries no question, because the filter in showQuestionInputs needs
        // its id.
        question = questionEntry.question!!
        userInputs = answerSheet.userInputs

        setToolbarTitle(workathoner.student.name + " 的作业")
        showQuestionInputs(userInputs)
    }

    private fun submitInput(userInput: AnswerInput) {
        showProgress("正在提交修改")
        val userInputRequest = UserInputUpdateRequest()
        userInputRequest.prepare()
        userInputRequest.userInput(userInput)
        userInputRequest.answerSheet(answerSheet)
        userInputRequest.homework(homework)
        // The edited input must already have a score, or this throws before any request is sent.
        userInputRequest.score(userInput.score!!)
        userInputRequest.comment(userInput.comment)

        execute(userInputRequest).a(d.a.n.c.a_2.a()).a(d.a.p.d_2<AnswerInput> {
            hideProgress()
            // The list is read again from the answer sheet, and then the server's input takes the
            // slot of the input with the same questionInputId.
            userInputs = answerSheet.userInputs

            // replace the revised input in place so it is also returned on back
            var response = it
            var target = userInputs.firstOrNull { it.questionInputId == response.questionInputId}
            userInputs[userInputs.indexOf(target)] = response

            showQuestionInputs(userInputs)
        }, d.a.p.d_2<Throwable> { e -> handleError(e) })
    }
}
