/*
 * Builds a GET against the teachers' question boxes endpoint, where each with* call adds filter
 * parameters to the query before buildRequest runs. Null arguments are skipped, so callers can
 * pass optional filters straight through. List arguments add one parameter per element, so an
 * empty list adds nothing. The keys differ in style: question[id][] and courseware[tag][] end in
 * brackets, while question[knowledge_id] is repeated without them.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model2.Courseware
import com.ll100.leaf.model2.QuestionInterpretation
import okhttp3.Request

class QuestionBoxRequest : ListRequest<QuestionInterpretation>(), ClazzRequestable {
  /**
   * A null value leaves the query untouched, and any other string is added exactly as given.
   */
  fun withBeforeRowId(beforeRowId: String?): QuestionBoxRequest {
    if (beforeRowId != null) {
      addQuery("before_row_id", beforeRowId)
    }
    return this
  }

  fun withCategoryId(categoryId: Long?): QuestionBoxRequest {
    if (categoryId != null) {
      addLongQuery("question[category_id]", categoryId)
    }

    return this
  }

  fun withCourseware(courseware: Courseware?): QuestionBoxRequest {
    if (courseware != null) {
      addLongQuery("courseware[id]", courseware.id)
    }

    return this
  }

  /**
   * The isNotEmpty check does not change the result, because the loop adds nothing for an empty
   * list anyway.
   */
  fun withKnowledges(knowledges: MutableList<KnowledgePoint>): QuestionBoxRequest {
    if (knowledges.isNotEmpty()) {
      for (knowledge in knowledges) {
        addLongQuery("question[knowledge_id]", knowledge.id)
      }
    }

    return this
  }

  /**
   * The limit is sent as its decimal string, so 20 becomes "20"; no range check is made.
   */
  fun withLimit(limit: Int): QuestionBoxRequest {
    addQuery("limit", limit.toString())
    return this
  }

  /**
   * The parameter is added whether the value is false or true.
   */
  fun withPrimaryOnly(primaryOnly: Boolean): QuestionBoxRequest {
    addBooleanQuery("question[primary]", primaryOnly)
    return this
  }

  fun withQuestionIds(questionIds: List<Long>): QuestionBoxRequest {
    for (questionId in questionIds) {
      addLongQuery("question[id][]", questionId)
    }

    return this
  }

  fun withSchoolbookId(schoolbookId: Long): QuestionBoxRequest {
    addLongQuery("textbook[schoolbook_id]", schoolbookId)
    return this
  }

  /**
   * A null list and an empty list both leave the query unchanged.
   */
  fun withCoursewareTags(coursewareTags: MutableList<String>?): QuestionBoxRequest {
    if (coursewareTags != null) {
      for (tag in coursewareTags) {
        addQuery("courseware[tag][]", tag)
      }
    }

    return this
  }

  fun setPath(): QuestionBoxRequest {
    endpoint = "/v2/teachers/question_boxes"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
