/*
 * Builds a GET for the groups of one class, parsed as a list of Teacher. setClazz stores the class
 * id under the {clazz} key and setPath sets the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Teacher
import okhttp3.Request

class GroupListRequest : ListRequest<Teacher>(), ClazzRequestable {
    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun setPath() {
        endpoint = "/v3/teachers/clazzes/{clazz}/groups"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
