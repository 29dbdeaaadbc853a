/*
 * Builds a GET request for the cities of one province, parsed as a list of Province. Each setter
 * returns this so calls chain, and setProvince stores the province id under the {province}
 * placeholder key.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.CodeName
import com.ll100.leaf.model.Province
import okhttp3.Request

class CityListRequest : ListRequest<Province>(), ClazzRequestable {
  fun setProvince(province: CodeName): CityListRequest {
    interpolations["province"] = province.id
    return this
  }

  fun setPath(): CityListRequest {
    endpoint = "/v3/commons/provinces/{province}/cities"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
