/*
 * Builds a DELETE for error-bag records picked by question id and returns the raw response text.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request
import okhttp3.Response

class ErrorbagDeleteRequest : ParsedRequest<String>(), ClazzRequestable {

	fun setQuestionIds(questionIds: List<Long>) {
		// All ids go into one comma-joined query value, for example [3, 8] becomes "3,8", rather
		// than one key per id.
		addQuery("question_ids", questionIds.joinToString(","))
	}

	fun prepare() {
		setEndpoint("/v3/students/errorbag/records")
	}

    /**
     * Skips model parsing and hands back the body as a plain string.
     */
    override fun parseSuccess(response: Response): String {
        return readBody(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).delete().build()
    }
}
