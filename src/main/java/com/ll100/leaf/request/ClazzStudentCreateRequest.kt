/*
 * Builds a POST that adds a named student to a class and reads the reply as a Member. The class id
 * is stored under the clazz key, which matches the {clazz} placeholder in the endpoint template.
 * The student name goes into the request body.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Member
import okhttp3.Request

class ClazzStudentCreateRequest : ParsedRequest<Member>(), ClazzRequestable {

    fun prepare(): ClazzStudentCreateRequest {
        setEndpoint("/v3/teachers/clazzes/{clazz}/students")
        return this
    }

    fun setStudentName(userName: String): ClazzStudentCreateRequest {
        addField("student_name", userName)
        return this
    }

    fun setClazzId(clazzId: Long): ClazzStudentCreateRequest {
        interpolations.put("clazz", clazzId)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
