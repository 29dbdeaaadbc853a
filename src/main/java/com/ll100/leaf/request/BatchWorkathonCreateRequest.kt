/*
 * Collects form fields for creating homework assignments for several classes or students at once,
 * POSTs them to the batch workathons endpoint and expects a list of Workathon back. Each setter
 * adds its own fields, and buildRequest turns what was added into the body.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Workathon
import okhttp3.Request
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BatchWorkathonCreateRequest : ListRequest<Workathon>(), ClazzRequestable {
    fun setAllowDisplayCorrect(value: Boolean) {
        addBooleanField("allow_display_correct", value)
    }

    fun setClazzIds(value: List<Long>) {
        // Each id repeats the clazz_ids[] key so the values form an array; an empty list adds no
        // field.
        for (item in value) {
            addLongField("clazz_ids[]", item)
        }
    }

    fun setHomeworks(coursewareV3Pairs: List<CoursewareEntry>) {
        // Index i groups one courseware id with its optional partition id, and entries without a
        // partition leave partition_id out, e.g. the third entry writes
        // homeworks_attributes[2][courseware_id].
        for ((i, coursewareV3Pair) in coursewareV3Pairs.withIndex()) {
            addLongField("homeworks_attributes[$i][courseware_id]", coursewareV3Pair.courseware.id)
            coursewareV3Pair.partition?.let {
                addLongField("homeworks_attributes[$i][partition_id]", it.id)
            }
            // Without a schoolbook id the schoolbook_id field is omitted.
            coursewareV3Pair.schoolbookId?.let {
                addLongField("homeworks_attributes[$i][schoolbook_id]", it)
            }
        }

    }

    fun setDeadlineAt(value: Date) {
        // The time has minute precision with no seconds or zone and is formatted in the device's
        // default time zone; setPublishedAt uses the same pattern.
        addField("deadline_at", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(value))
    }

    fun setPublishedAt(value: Date) {
        addField("published_at", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(value))
    }

    fun setRemark(value: String) {
        addField("remark", value)
    }

    fun setStage(value: String) {
        addField("stage", value)
    }

    fun setStudentIds(value: List<Long>) {
        for (item in value) {
            // The form key is studentship_ids[], not a name taken from the setter.
            addLongField("studentship_ids[]", item)
        }
    }

    /**
     * Returns the request itself so it can be chained.
     */
    fun setEndpoint() = apply {
        endpoint = "/v3/teachers/batch_workathons"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
