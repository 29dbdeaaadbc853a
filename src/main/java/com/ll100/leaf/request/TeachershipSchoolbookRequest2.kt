/*
 * Fetches the schoolbook tied to a teachership with a GET, with the teachership id stored under
 * the path placeholder. The reply parses as a single Schoolbook, not a list.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class TeachershipSchoolbookRequest2 : ParsedRequest<Schoolbook>(), ClazzRequestable {

    fun prepare() {
        setEndpoint("/v3/teachers/teacherships/{teachership}/schoolbook")
    }

    fun setTeachershipId(teachershipId: Long) {
        interpolations.put("teachership", teachershipId)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
