/*
 * Fetches, with a GET, the interpretation of a student's answer sheet for a test paper, parsed as
 * a QuestionDetailIndex. setTestPaperId and setAnswerSheetId write the keys that match the two
 * placeholders in the interpretation path.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.QuestionDetailIndex
import okhttp3.Request

class StudentInterpretationRequest: ParsedRequest<QuestionDetailIndex>(), ClazzRequestable {
  fun setAnswerSheetId(answerSheetId: Long) {
    interpolations["answer_sheet"] = answerSheetId
  }

  fun setTestPaperId(testPaperId: Long) {
    interpolations["test_paper"] = testPaperId
  }

  fun setInterpretationPath() {
    setEndpoint("/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/interpretation")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
