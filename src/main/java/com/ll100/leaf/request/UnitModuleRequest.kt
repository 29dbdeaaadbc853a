/*
 * Lists the unit groups of one schoolbook with a GET. The schoolbook id is written under the key
 * matching the {schoolbook} placeholder in the unit modules path.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.UnitGroup
import okhttp3.Request

class UnitModuleRequest: ListRequest<UnitGroup>(), ClazzRequestable {
  fun setSchoolbookId(schoolbookId: Long) {
    interpolations["schoolbook"] = schoolbookId
  }

  fun setUnitModulesPath() {
    setEndpoint("/v3/students/schoolbooks/{schoolbook}/unit_modules")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
