/*
 * Builds a GET request for error-book counts grouped by question category. The response nests the
 * list under a question_categories key instead of at the top level, so parseSuccess unwraps that
 * key before it parses the list.
 */
package com.ll100.leaf.request

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class ErrorbagStatRequest : ListRequest<QuestionCategory>(), ClazzRequestable {
  fun setSemesterAndSubject(semesterId: Long?, subjectId: Long) {
    addLongQuery("semester_id", semesterId)
    addLongQuery("subject_id", subjectId)
  }

  fun setPath() {
    endpoint = "/v3/students/errorbag/records/stat_by_question_categories"
  }

  override fun parseSuccess(response: Response): ArrayList<QuestionCategory> {
    // Only the question_categories element is turned back into a JSON string, and that string is
    // what gets parsed below.
    val categoriesJson = Gson().fromJson(readBody(response), JsonObject::class.java).get("question_categories").toString()
    // An anonymous TypeToken subclass keeps the generic element type, which a plain class literal
    // would lose to erasure.
    val type = object : TypeToken<ArrayList<QuestionCategory>>() {}.type
    return GsonHelper.fromJson(categoriesJson, type)
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
