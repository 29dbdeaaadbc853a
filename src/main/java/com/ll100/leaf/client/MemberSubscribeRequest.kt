/*
 * Builds a POST with no fields of its own to start a student's membership; prepare must be called
 * first so the endpoint is set before buildRequest runs.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.User
import okhttp3.Request

/**
 * Starts the membership of a student who never subscribed: POST /v3/students/member_subscriptions;
 * the reply is the account with its new membership. Sent with the account's token (it is
 * ClazzRequestable). Written from StudentMemberExpiredActivity.
 */
class MemberSubscribeRequest : ParsedRequest<User>(), ClazzRequestable {
  fun prepare() {
    endpoint = "/v3/students/member_subscriptions"
  }

  override fun buildRequest(baseUrl: String): Request = buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
}
