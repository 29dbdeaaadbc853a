/*
 * Builds a PATCH that updates one group in one class, sending its name and the chosen studentship
 * ids as query values, and parses the reply as a Teacher.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Teacher
import okhttp3.Request

class GroupUpdateRequest : ParsedRequest<Teacher>(), ClazzRequestable {
    fun setName(name: String) {
        addQuery("name", name)
    }

    /**
     * Each id adds one studentship_ids[] value, so an empty list sends no ids.
     */
    fun addStudentshipIds(studentshipIds: List<Long>) {
        for (studentshipId in studentshipIds) {
            addLongQuery("studentship_ids[]", studentshipId)
        }
    }

    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    /**
     * Only the group's id is kept, under the key that matches {group}.
     */
    fun setGroup(group: Teacher) {
        interpolations["group"] = group.id
    }

    fun setPath() {
        endpoint = "/v3/teachers/clazzes/{clazz}/groups/{group}"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
