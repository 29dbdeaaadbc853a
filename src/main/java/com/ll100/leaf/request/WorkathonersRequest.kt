/*
 * Builds a GET that lists the StudentHolder entries of one workathon on the teacher path.
 * setWorkathonId fills the workathon placeholder, and workathonersPath sets the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.StudentHolder
import okhttp3.Request

class WorkathonersRequest : ListRequest<StudentHolder>(), ClazzRequestable {
    fun setWorkathonId(workathonId: Long) {
        interpolations["workathon"] =  workathonId
    }

    fun workathonersPath() {
        endpoint = "/v3/teachers/workathons/{workathon}/workathoners"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
