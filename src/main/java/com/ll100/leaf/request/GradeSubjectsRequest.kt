/*
 * Fetches the subjects of one grade by GET; the grade code is a string keyed to the {grade}
 * placeholder, and it must be set along with setEndpoint before buildRequest.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Subject
import okhttp3.Request

class GradeSubjectsRequest : ListRequest<Subject>(), ClazzRequestable {
    fun setGradeCode(value: String) {
        interpolations["grade"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/students/grades/{grade}/subjects"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
