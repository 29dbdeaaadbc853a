package server

import server.LeafServer.Auth

/**
 * Membership (the other version's StudentMemberExpiredActivity and its charge screens): no payment
 * can be had here, so starting or buying a membership is answered unpaid (402), and a card's serial
 * is always refused. Neither changes a student's subscriptions.
 */
class MemberRoutes(private val server: LeafServer) {

  fun register() {
    server.route("POST", "/v3/students/member_subscriptions", Auth.USER) { _ ->
      server.error(402, "payment_required", "未支付")
    }

    server.route("POST", "/v3/students/redemptions", Auth.USER) { _ ->
      server.invalid("serial", "兑换码", "无效")
    }
  }
}
