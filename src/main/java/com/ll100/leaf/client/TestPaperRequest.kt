/*
 * Builds a POST that creates a test paper from a name, question ids and optional school,
 * schoolbook, sharing and error-bag unit values. Every setter returns this so calls chain, and
 * buildRequest sends the body produced by buildRequestBody.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Paper
import okhttp3.Request

class TestPaperRequest() : ParsedRequest<Paper>(), ClazzRequestable {

  fun setName(title: String) : TestPaperRequest {
    addQuery("test_paper[name]", title)
    return this
  }

  /**
   * Adds one test_paper[question_ids][] entry per id in list order. A repeated id is added twice.
   */
  fun addQuestionIds(questionIds: List<Long>): TestPaperRequest {
    for (questionId in questionIds) {
      addLongQuery("test_paper[question_ids][]", questionId)
    }
    return this
  }

  /**
   * A null school id adds nothing, so the key is left out entirely.
   */
  fun setSchoolId(schoolId: Long?): TestPaperRequest {
    schoolId?.let {
      addLongQuery("test_paper[school_id]", it)
    }
    return this
  }

  /**
   * Unlike the other keys, this one is not nested under test_paper.
   */
  fun setSchoolbookId(schoolbookId: Long): TestPaperRequest {
    addLongQuery("schoolbook_id", schoolbookId)
    return this
  }

  fun setShared(shared: Boolean): TestPaperRequest {
    addBooleanQuery("test_paper[shared]", shared)
    return this
  }

  /**
   * As with the school id, null leaves test_paper[errorbag_unit_id] out.
   */
  fun setErrorbagUnitId(errorbagUnitId: Long?): TestPaperRequest {
    errorbagUnitId?.let {
      addLongQuery("test_paper[errorbag_unit_id]", it)
    }
    return this
  }

  fun setTestPapersPath(): TestPaperRequest {
    setEndpoint("/v2/teachers/sh/test_papers")
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .post(this.buildRequestBody())
      .build()
  }
}
