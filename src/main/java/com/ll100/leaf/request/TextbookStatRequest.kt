/*
 * Fetches a student's progress for each courseware of one textbook by GET, returning a list of
 * CoursewareProgress, with the textbook id keyed to the {textbook} placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.CoursewareProgress
import okhttp3.Request

class TextbookStatRequest : ListRequest<CoursewareProgress>(), ClazzRequestable {
    fun setTextbookId(value: Long) {
        interpolations["textbook"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/students/textbooks/{textbook}/stat_by_coursewares"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
