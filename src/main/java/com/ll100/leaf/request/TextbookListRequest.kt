/*
 * Lists textbooks for teachers with GET, narrowed by query parameters. The list-based setters add
 * one repeated key per element, such as lookup_by[] or factions[], so an empty list adds nothing.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import okhttp3.Request

class TextbookListRequest : ListRequest<Textbook>(), ClazzRequestable {

  fun setLookupByList(lookupByList: List<String>) {
    lookupByList.forEach { addQuery("lookup_by[]", it) }
  }

  fun setSubjectId(subjectId: Long) {
    addLongQuery("subject_id", subjectId)
  }

  fun addFactions(factions: List<String>) {
    factions.forEach { addQuery("factions[]", it) }
  }

  fun addCoursewareTags(unit: Unit2?) {
    // A null unit or a null tag list adds no courseware tag query.
    unit?.tagList?.forEach { addQuery("courseware[tag_list][]", it) }
  }

  fun setSchoolbookId(schoolbookId: Long) {
    // Sent through addLongQuery, as subject_id is.
    addLongQuery("schoolbook_id", schoolbookId)
  }

  fun setFilter(filter: String) {
    addQuery("filter", filter)
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      get()
      return build()
    }
  }

  fun useTextbooksPath() {
    endpoint = "/v3/teachers/textbooks"
  }

}
