/*
 * Removes one studentship from a class with a DELETE that has no body. Its path holds both the
 * class id and the studentship id. On success nothing is mapped to a model: parseSuccess returns
 * the raw response body text as the String result.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class StudentshipDeleteRequest : ParsedRequest<String>(), ClazzRequestable {

    fun prepare(): StudentshipDeleteRequest {
        setEndpoint("/v3/teachers/clazzes/{clazz_id}/studentships/{studentship_id}")
        return this
    }

    fun setClazzId(clazzId: Long): StudentshipDeleteRequest {
        interpolations.put("clazz_id", clazzId)
        return this
    }

    fun setStudentshipId(studentshipId: Long): StudentshipDeleteRequest {
        interpolations.put("studentship_id", studentshipId)
        return this
    }

    @Throws(IOException::class)
    override fun parseSuccess(response: Response): String {
        return readBody(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).delete().build()
    }
}
