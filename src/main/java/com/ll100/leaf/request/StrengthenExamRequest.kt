/*
 * Builds a POST that asks for a strengthen exam on one subject from the errorbag. Question
 * categories, coursewares, units, an optional heading and an optional semester narrow it, and all
 * go as query values. The reply is parsed as an ExamSet.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.ExamSet
import com.ll100.leaf.model2.TitledItem
import okhttp3.Request

class StrengthenExamRequest : ParsedRequest<ExamSet>(), ClazzRequestable {
    /**
     * Ids are turned into strings and added one query value each, so an empty list sends nothing
     * for that key; the courseware and unit lists work the same way.
     */
    fun addCategoryIds(categoryIds: List<Long>) {
        for (categoryId in categoryIds) {
            addQuery("question_category_ids[]", categoryId.toString())
        }
    }

    fun addCoursewareIds(coursewareIds: List<Long>) {
        for (coursewareId in coursewareIds) {
            addQuery("courseware_ids[]", coursewareId.toString())
        }
    }

    fun setHeading(heading: TitledItem?) {
        // A heading adds both its id and the type string from headingType, and a null heading adds
        // neither.
        if (heading != null) {
            addQuery("heading_id", heading.id.toString())
            addQuery("heading_type", heading.headingType())
        }
    }

    fun setSemesterId(semesterId: Long?) {
        // A null semester leaves semester_id out.
        if (semesterId != null) {
            addLongQuery("semester_id", semesterId)
        }
    }

    fun addUnitIds(unitIds: List<Long>) {
        for (unitId in unitIds) {
            addQuery("unit_ids[]", unitId.toString())
        }
    }

    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }

    fun setStrengthenPath() {
        endpoint = "/v3/students/errorbag/{subject}/strengthen_exams"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
