/*
 * Lists the unit modules of one schoolbook as UnitGroup items. The id fills the {schoolbook}
 * placeholder in the path set by useUnitModulesPath.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.UnitGroup
import okhttp3.Request

class FetchUnitModulesRequest : ListRequest<UnitGroup>(), ClazzRequestable {

  fun setSchoolbook(schoolbook: Long) {
    interpolations["schoolbook"] = schoolbook
  }

  override fun buildRequest(baseUrl: String): Request {
    // No method is set, so OkHttp's builder default of GET applies.
    buildRequestBuilder(baseUrl).apply {
      return build()
    }
  }

  fun useUnitModulesPath() {
    endpoint = "/v3/teachers/schoolbooks/{schoolbook}/unit_modules"
  }

}
