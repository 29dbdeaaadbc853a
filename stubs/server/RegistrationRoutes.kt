package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.LeafServer.Auth

/**
 * Registration (the other version's RegistrationActivity): a phone not yet registered is taken
 * (its SMS code is then sent through the SMS confirmations, type "registration"), and the code sent
 * to it, a name and a password make a student account that signs in with the phone.
 */
class RegistrationRoutes(private val server: LeafServer) {
  private val data = server.data
  private val accounts = AccountRoutes(server)

  fun register() {
    server.route("POST", "/v3/unconfirmed_users", Auth.CLIENT) { call ->
      val phone = call.field("phone").orEmpty()
      if (!Regex("1\\d{10}").matches(phone)) return@route server.invalid("phone", "手机号", "格式不正确")
      if (owner(phone) != null) return@route server.invalid("phone", "手机号", "已被注册")
      val body = JsonObject()
      body.addProperty("unconfirmed_phone", phone)
      body.add("sms_confirmation", JsonObject().apply { addProperty("phone", phone); addProperty("type", "registration") })
      server.json(body)
    }

    server.route("POST", "/v3/registrations", Auth.CLIENT) { call ->
      val phone = call.field("phone").orEmpty()
      val confirmation = accounts.answeredSms(call, phone, "registration")
        ?: return@route server.invalid("sms_confirmation_answer", "验证码", "不正确")
      if (owner(phone) != null) return@route server.invalid("phone", "手机号", "已被注册")
      val name = call.field("name").orEmpty()
      if (name.isBlank()) return@route server.invalid("name", "姓名", "不能为空")
      val password = call.field("password").orEmpty()
      if (password.length < 6) return@route server.invalid("password", "密码", "至少6位")
      if (password != call.field("password_confirmation")) return@route server.invalid("password_confirmation", "确认密码", "与密码不一致")
      server.consumeSms(confirmation.token)
      val user = JsonObject()
      user.addProperty("type", "Student")
      user.addProperty("name", name)
      user.addProperty("phone", phone)
      user.addProperty("phone_required", false)
      user.addProperty("revision", "1")
      user.add("channels", JsonArray())
      user.add("subscriptions", JsonArray())
      user.addProperty("_password", password)
      data.insert("users", user)
      user.addProperty("user_id", user.get("id").asLong)
      user.addProperty("usercode", "s" + user.get("id").asLong)
      server.json(AccountRoutes(server).account(user))
    }
  }

  private fun owner(phone: String): JsonObject? =
    data.records("users").firstOrNull { it.get("phone")?.takeUnless { p -> p.isJsonNull }?.asString == phone }
}
