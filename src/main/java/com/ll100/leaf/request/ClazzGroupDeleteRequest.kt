/*
 * Builds a DELETE for one group of a class and parses the reply as a Teacher. The class id and the
 * group's id fill the two placeholders of the endpoint set by prepare.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.Teacher
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request

class ClazzGroupDeleteRequest : ParsedRequest<Teacher>(), ClazzRequestable {

	fun setClazz(clazz: Long) {
		interpolations.put("clazz", clazz)
	}

	fun setGroup(group: Teacher) {
		// Only the id of the passed object is kept, so any other state on it has no effect on the
		// request.
		interpolations.put("group", group.id)
	}

	fun prepare() {
		setEndpoint("/v3/teachers/clazzes/{clazz}/groups/{group}")
	}

	override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).delete(buildRequestBody()).build()
    }

}
