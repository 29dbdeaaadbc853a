/*
 * Builds a GET for errorbag record statistics grouped by unit module, for one semester and one
 * subject, parsed as a list of SchoolbookUnitSummary.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.SchoolbookUnitSummary
import okhttp3.Request

class ErrorbagUnitModuleStatRequest : ListRequest<SchoolbookUnitSummary>(), ClazzRequestable {
    /**
     * The semester id may be null and is passed to addLongQuery unchanged.
     */
    fun setSemesterAndSubjectIds(semesterId: Long?, subjectId: Long) {
        addLongQuery("semester_id", semesterId)
        addLongQuery("subject_id", subjectId)
    }

    fun setPath() {
        endpoint = "/v3/students/errorbag/records/stat_by_unit_modules"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
