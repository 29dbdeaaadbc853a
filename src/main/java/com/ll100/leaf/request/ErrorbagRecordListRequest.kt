/*
 * Builds a GET request for error-book records, parsed as AnswerSheet items, with all filters sent
 * as query parameters.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

class ErrorbagRecordListRequest : ListRequest<AnswerSheet>(), ClazzRequestable {
  /**
   * An empty list adds nothing. Otherwise the ids are joined with commas, so [3, 7] becomes
   * question_category_ids=3,7. The courseware and unit setters follow the same rule.
   */
  fun setCategoryIds(categoryIds: List<Long>) {
    if (!categoryIds.isEmpty()) {
      addQuery("question_category_ids", categoryIds.joinToString(","))
    }
  }

  fun setCoursewareIds(coursewareIds: List<Long>) {
    if (!coursewareIds.isEmpty()) {
      addQuery("courseware_ids", coursewareIds.joinToString(","))
    }
  }

  /**
   * Zero is not sent. Any other value, negative ones included, is added.
   */
  fun setOffset(offset: Int) {
    if (0 != offset) {
      addIntQuery("offset", offset)
    }
  }

  fun setLimit(limit: Int) {
    addIntQuery("limit", limit)
  }

  fun setUnitIds(unitIds: List<Long>) {
    if (!unitIds.isEmpty()) {
      addQuery("unit_ids", unitIds.joinToString(","))
    }
  }

  fun setPath() {
    endpoint = "/v3/students/errorbag/records"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
