/*
 * For every input of every question on the page, builds one map and sends the whole list to the
 * view's "question_inputs.fetch" evaluation. When the evaluation emits, the same list is turned
 * into AnswerRecords, and each record is passed to the AnswerListener.
 */
package com.ll100.leaf.ui.common.testable

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.GsonHelper
import io.reactivex.Observable
import io.reactivex.functions.Function

class QuestionInputsFetcher(entry: TestPaperEntry, question: Question) : QuestionPage(entry, question) {

    override fun submitAnswer(context: AnswerListener, view: RecognitionCallback): Observable<String> {
        val inputList = ArrayList<HashMap<String, Any>>()
        for (question in questions) {
            for (input in question.inputs) {
                // Each map carries the input's name and id plus the owning question's id. Two
                // questions with two inputs each give four maps.
                inputList.add(hashMapOf("questionInputName" to input.inputName, "questionInputId" to input.id, "questionId" to question.id))
            }
        }

        return view.evaluate("question_inputs.fetch", inputList).map(InputsFetchHandler(inputList, context))
    }

    internal class InputsFetchHandler(private val inputList: java.util.ArrayList<HashMap<String, Any>>, val context: AnswerListener) : Function<String, String> {
        override fun apply(data: String): String {
            // The string emitted by the evaluation is not read. The records are built by
            // serializing inputList to JSON and parsing it back as a List<AnswerRecord>.
            val text = GsonHelper.instance.toJson2(inputList)
            val answerInputs: List<AnswerRecord> = GsonHelper.instance.fromJson(text, object : TypeToken<List<AnswerRecord>>() {}.type)
            for (answerInput in answerInputs) {
                context.onAnswer(answerInput)
            }
            // The emitted value is always the fixed string "OK", whatever the input was.
            return "OK"
        }
    }

}
