/*
 * Builds a POST that creates redo exams from a student's error bag for one subject and parses the
 * reply as an ExamSet. Every filter setter writes query parameters, not body fields, so the
 * filters travel in the URL while the subject id fills the endpoint placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.ExamSet
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model2.TitledItem
import okhttp3.Request

class ErrorbagRedoExamRequest : ParsedRequest<ExamSet>(), ClazzRequestable {

	fun setCategoryIds(categoryIds: List<Long>) {
		// Repeats the "question_category_ids[]" key once per id; the same pattern is used for
		// coursewares and units.
		for (categoryId in categoryIds) {
			addQuery("question_category_ids[]", categoryId.toString())
		}
	}

	fun setCoursewareIds(coursewareIds: List<Long>) {
		for (coursewareId in coursewareIds) {
			addQuery("courseware_ids[]", coursewareId.toString())
		}
	}

	fun setHeading(heading: TitledItem?) {
		// A null heading adds nothing; otherwise its id and type are always sent together, so the
		// two never appear alone.
		if (heading != null) {
			addQuery("heading_id", heading.id.toString())
			addQuery("heading_type", heading.headingType())
		}
	}

	fun setSemesterId(semesterId: Long?) {
		addLongQuery("semester_id", semesterId)
	}

	fun setUnitIds(unitIds: List<Long>) {
		for (unitId in unitIds) {
			addQuery("unit_ids[]", unitId.toString())
		}
	}

	fun setSubject(subject: Long) {
		interpolations.put("subject", subject)
	}

	fun prepare() {
		setEndpoint("/v3/students/errorbag/{subject}/redo_exams")
	}

    /**
     * The body comes from buildRequestBody even though these setters only add query parameters.
     */
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

}
