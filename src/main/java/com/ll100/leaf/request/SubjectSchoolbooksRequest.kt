/*
 * Lists the schoolbooks of one subject for a teacher with a GET, with the subject id in the path.
 * Grade code, semester and the edition[schooling] flag are query parameters, each added only when
 * its setter is called.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class SubjectSchoolbooksRequest : ListRequest<Schoolbook>(), ClazzRequestable {

    fun setSubjectId(subjectId: Long) {
        interpolations.put("subject", subjectId)
    }

    fun prepare() {
        setEndpoint("/v3/teachers/subjects/{subject}/schoolbooks")
    }

    fun setGradeCode(gradeCode: String) {
        addQuery("grade_code", gradeCode)
    }

    fun setSemester(semester: String) {
        addQuery("semester", semester)
    }

    fun setEditionSchooling(editionSchooling: Boolean) {
        this.addBooleanQuery("edition[schooling]", editionSchooling)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
