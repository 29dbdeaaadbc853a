/*
 * Builds a PUT that updates one notice of a class, parsed as an Announcement. Title, content and
 * expiry go into the body as fields, and the class and notice ids fill the two endpoint
 * placeholders.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.Announcement
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request
import org.joda.time.DateTime

class NoticeUpdateRequest : ParsedRequest<Announcement>(), ClazzRequestable {
	fun setContent(content: String) {
		addField("content", content)
	}

	fun setExpiredAt(expiredAt: DateTime) {
		// The DateTime is handed to addDateTimeField, which sets how it is written into the field.
		addDateTimeField("expired_at", expiredAt)
	}

	fun setTitle(title: String) {
		addField("title", title)
	}

	fun setClazz(clazz: Long) {
		interpolations.put("clazz", clazz)
	}

	fun setNotice(notice: Long) {
		interpolations.put("notice", notice)
	}

	fun prepare() {
		setEndpoint("/v3/teachers/clazzes/{clazz}/notices/{notice}")
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).put(buildRequestBody()).build()
    }
}
