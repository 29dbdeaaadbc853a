/*
 * Builds a GET that lists questions similar to a given one: withQuestion puts that question's id
 * into the {row_id} path placeholder, schoolbook_id narrows the search, and withoutIds excludes
 * ids through repeated without_id[] parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Question
import com.ll100.leaf.model2.QuestionInterpretation
import okhttp3.Request

class SimilarQuestionsRequest : ListRequest<QuestionInterpretation>(), ClazzRequestable {
  fun withSchoolbookId(schoolbookId: Long): SimilarQuestionsRequest {
    addLongQuery("schoolbook_id", schoolbookId)

    return this
  }

  /**
   * An empty list adds no without_id[] parameter.
   */
  fun withoutIds(questionIds: MutableList<Long>): SimilarQuestionsRequest {
    for (questionId in questionIds) {
      addLongQuery("without_id[]", questionId)
    }

    return this
  }

  fun withQuestion(question: Question): SimilarQuestionsRequest {
    interpolations["row_id"] = question.id
    return this
  }

  fun setPath(): SimilarQuestionsRequest {
    endpoint = "/v2/teachers/question_boxes/{row_id}/similar_list"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
