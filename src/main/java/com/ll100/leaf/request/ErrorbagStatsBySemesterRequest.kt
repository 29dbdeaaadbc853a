/*
 * Builds a GET for per-semester errorbag summaries of the given subjects, parsed as a list of
 * SubjectSummary.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SubjectSummary
import okhttp3.Request

class ErrorbagStatsBySemesterRequest : ListRequest<SubjectSummary>(), ClazzRequestable {
    /**
     * Each subject adds one subject_ids[] value taken from its id; an empty list adds none.
     */
    fun addSubjectIds(subjects: List<Subject>) {
        for (subject in subjects) {
            addLongQuery("subject_ids[]", subject.id)
        }
    }

    fun setPath() {
        endpoint = "/v3/students/errorbag_stats_by_semesters"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
