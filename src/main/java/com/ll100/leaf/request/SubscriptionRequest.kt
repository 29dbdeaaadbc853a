/*
 * Lists the subscriptions of one teachership with a GET. setTeachershipId writes the key matching
 * the {teachership} placeholder that setSubscriptionsPath puts in the path.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Subscription
import okhttp3.Request

class SubscriptionRequest : ListRequest<Subscription>(), ClazzRequestable {
  fun setTeachershipId(teachershipId: Long) {
    interpolations["teachership"] = teachershipId
  }

  fun setSubscriptionsPath() {
    setEndpoint("/v3/teachers/teacherships/{teachership}/subscriptions")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
