/*
 * Renames a student within a class by a PATCH to the class-student endpoint, parsed into a Member.
 * Each setter returns the request so calls chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Member
import okhttp3.Request

class ClazzStudentUpdateRequest : ParsedRequest<Member>(), ClazzRequestable {
    fun setStudentName(value: String) = apply {
        addField("name", value)
    }

    /**
     * The two ids fill the {clazz} and {student} placeholders of the endpoint.
     */
    fun setStudentAndClazz(student: Long, clazz: Long) = apply {
        interpolations["student"] = student
        interpolations["clazz"] = clazz
    }

    fun setEndpoint() = apply {
        endpoint = "/v3/teachers/clazzes/{clazz}/students/{student}"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
