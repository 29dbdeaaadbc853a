/*
 * Builds a GET listing the question categories of a schoolbook from the teacher side. The chained
 * setters return this, and only the schoolbook's id is used.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import okhttp3.Request

class SchoolbookQuestionCategoryListRequest : ListRequest<QuestionCategory>(), ClazzRequestable {

	fun setSchoolbook(schoolbook: Schoolbook): SchoolbookQuestionCategoryListRequest {
		// The indexing-set form stores the value just like put does in the other requests.
		interpolations["schoolbook"] = schoolbook.id
		return this
	}

	fun prepare(): SchoolbookQuestionCategoryListRequest {
		setEndpoint("/v3/teachers/schoolbooks/{schoolbook}/question_categories")
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
