/*
 * Sends a teacher's scores and comments on answer inputs for one homework question as a POST,
 * parsed into an ImportResult. Callers set the homework and question ids, whose keys match the
 * endpoint placeholders, call setEndpoint, then add inputs before buildRequest.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.ImportResult
import okhttp3.Request

class AnswerCheckRequest : ParsedRequest<ImportResult>(), ClazzRequestable {
    fun setUncheckedAnswerInputs(uncheckedAnswerInputs: Collection<AnswerInput>) {
        // Each input's position in the collection is its index, so two inputs give [0] and [1]
        // rows that each group one id, score and comment.
        for ((idx, uncheckedAnswerInput) in uncheckedAnswerInputs.withIndex()) {
            addLongField("unchecked_answer_inputs_attributes[$idx][id]", uncheckedAnswerInput.id)
            addField("unchecked_answer_inputs_attributes[$idx][score]", uncheckedAnswerInput.score.toString())
            addField("unchecked_answer_inputs_attributes[$idx][comment]", uncheckedAnswerInput.comment)
        }
    }

    fun setHomeworkId(value: Long) {
        interpolations["homework"] = value
    }

    fun setQuestionId(value: Long) {
        interpolations["question"] = value
    }

    fun setEndpoint() {
        endpoint = "/v2/teachers/homeworks/{homework}/questions/{question}/check"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
