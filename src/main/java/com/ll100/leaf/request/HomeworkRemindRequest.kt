/*
 * POSTs a reminder for one homework to the teacher homework-info remind endpoint and parses the
 * reply as a Courseware.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Courseware
import okhttp3.Request

class HomeworkRemindRequest : ParsedRequest<Courseware>(), ClazzRequestable {
    fun setHomeworkId(value: Long) {
        interpolations["homework"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/teachers/homework_infos/{homework}/remind"
    }

    override fun buildRequest(baseUrl: String): Request {
        // The homework id travels in the URL, and this class adds no body fields of its own.
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
