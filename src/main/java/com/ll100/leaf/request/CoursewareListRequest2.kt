/*
 * Builds a GET for the student courseware list, filtered by schoolbook, an optional textbook and a
 * limit, all sent as query values, with setCoursewaresPath supplying the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Courseware2
import okhttp3.Request

class CoursewareListRequest2 : ListRequest<Courseware2>(), ClazzRequestable {
    /**
     * Each call passes one more value to addLongQuery under the same textbook[schoolbook_ids] key.
     */
    fun addSchoolbookId(schoolbookId: Long) {
        addLongQuery("textbook[schoolbook_ids]", schoolbookId)
    }

    /**
     * A null textbook id leaves the parameter out.
     */
    fun setTextbookId(textbookId: Long?) {
        if (textbookId != null) {
            addLongQuery("textbook_id", textbookId)
        }
    }

    fun setLimit(limit: Int) {
        addIntQuery("limit", limit)
    }

    fun setCoursewaresPath() {
        endpoint = "/v3/students/coursewares"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
