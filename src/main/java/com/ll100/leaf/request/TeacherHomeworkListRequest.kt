/*
 * Lists a teacher's homework coursewares by GET, narrowed by whichever query setters are called:
 * filter, class, textbook, tag list and limit.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Courseware
import okhttp3.Request

class TeacherHomeworkListRequest : ListRequest<Courseware>(), ClazzRequestable {
    fun setFilter(value: String) {
        addQuery("filter", value)
    }

    fun setClazzId(value: Long) {
        addLongQuery("clazz_id", value)
    }

    fun setTagList(value: List<String>?) {
        // A null list adds nothing; each tag repeats the courseware[tag_list][] key, so two tags
        // give two parameters with the same key.
        value?.let {
            for (item in it) {
                addQuery("courseware[tag_list][]", item)
            }
        }
    }

    fun setTextbookId(value: Long) {
        addLongQuery("courseware[textbook_id]", value)
    }

    fun setLimit(value: Int) {
        addIntQuery("limit", value)
    }

    fun setEndpoint() {
        endpoint = "/v3/teachers/homeworks"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
