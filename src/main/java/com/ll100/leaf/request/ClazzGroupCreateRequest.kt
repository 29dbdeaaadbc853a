/*
 * Builds a POST that creates a group in a class, parsed as a Teacher. The group's name and its
 * member studentship ids go into the body as fields, and the class id goes into the {clazz}
 * endpoint placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.Teacher
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request

class ClazzGroupCreateRequest : ParsedRequest<Teacher>(), ClazzRequestable {
	fun setName(name: String) {
		addField("name", name)
	}

	fun setStudentshipIds(studentshipIds: List<Long>) {
		// Adds one "studentship_ids[]" field per id, in list order, so [4, 9] yields two entries
		// under the same key and an empty list adds none.
		studentshipIds.forEach { addLongField("studentship_ids[]", it) }
	}

	fun setClazz(clazz: Long) {
		interpolations.put("clazz", clazz)
	}

	fun prepare() {
		setEndpoint("/v3/teachers/clazzes/{clazz}/groups")
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
