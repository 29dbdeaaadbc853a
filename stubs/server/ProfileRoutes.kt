package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.LeafServer.Auth

/**
 * What the "me" tab changes and shows of the account: the profile (nickname, gender, city,
 * grade), the password, unbinding the phone, the province and city lists, the WeChat accounts
 * bound to it and a student's orders.
 */
class ProfileRoutes(private val server: LeafServer) {
  private val data = server.data
  private val accounts = AccountRoutes(server)

  fun register() {
    server.route("PATCH", "/v3/account/profile", Auth.USER) { call ->
      val user = call.user!!
      val changes = JsonObject()
      call.field("nickname")?.let { nickname ->
        if (nickname.isBlank()) return@route server.invalid("nickname", "昵称", "不能为空")
        changes.addProperty("nickname", nickname.trim())
      }
      call.field("gender")?.let { gender ->
        val text = mapOf("female" to "女", "male" to "男")[gender] ?: return@route server.invalid("gender", "性别", "不正确")
        changes.addProperty("gender", gender)
        changes.addProperty("gender_text", text)
      }
      call.field("primary_city_id")?.let { cityId ->
        val city = cityId.toLongOrNull()?.let { data.find("cities", it) } ?: return@route server.invalid("primary_city_id", "地区", "不存在")
        changes.add("primary_city", city(city))
      }
      call.field("primary_grade_code")?.let { code ->
        val grade = data.records("grades").firstOrNull { it.get("code").asString == code } ?: return@route server.invalid("primary_grade_code", "年级", "不存在")
        changes.add("primary_grade", JsonObject().apply { add("code", grade.get("code")); add("name", grade.get("name")) })
      }
      for ((key, value) in changes.entrySet()) user.add(key, value)
      server.touch(user)
      server.json(accounts.account(user))
    }

    server.route("PATCH", "/v3/account/password", Auth.USER) { call ->
      val user = call.user!!
      val password = call.field("password").orEmpty()
      if (call.field("current_password") != user.get("_password")?.asString) return@route server.invalid("current_password", "旧密码", "不正确")
      if (password.length < 6) return@route server.invalid("password", "新密码", "至少6位")
      if (password != call.field("password_confirmation")) return@route server.invalid("password_confirmation", "确认新密码", "与新密码不一致")
      user.addProperty("_password", password)
      server.touch(user)
      server.json(accounts.account(user))
    }

    server.route("DELETE", "/v3/account/phone", Auth.USER) { call ->
      val user = call.user!!
      val confirmation = accounts.answeredSms(call, user.get("phone")?.asString, "unbinding")
        ?: return@route server.invalid("sms_confirmation_answer", "验证码", "不正确")
      server.consumeSms(confirmation.token)
      user.remove("phone")
      server.touch(user)
      server.json(accounts.account(user))
    }

    server.route("GET", "/v3/commons/provinces", Auth.USER) { _ -> server.json(data.all("provinces")) }

    server.route("GET", "/v3/commons/provinces/{province}/cities", Auth.USER) { call ->
      val province = call.param("province").toLongOrNull()?.let { data.find("provinces", it) } ?: return@route server.error(404, "not_found")
      server.json(JsonArray().apply { data.where("cities", "province_id", province.get("id").asLong).forEach { add(city(it)) } })
    }

    server.route("GET", "/v3/account/wechat_authentications", Auth.USER) { call ->
      server.json(JsonArray().apply { data.where("wechat_authentications", "user_id", call.user!!.get("id").asLong).forEach { add(it) } })
    }

    server.route("GET", "/v3/students/orders", Auth.USER) { call ->
      val without = call.request.requestUrl!!.queryParameterValues("without_status[]")
      val orders = data.where("orders", "user_id", call.user!!.get("id").asLong).filter { !without.contains(it.get("state").asString) }
      server.json(JsonArray().apply { orders.sortedByDescending { it.get("created_at").asString }.forEach { add(data.public(it)) } })
    }
  }

  /**
   * A city with the name of its province, as the account and the city list read it.
   */
  private fun city(city: JsonObject): JsonObject {
    val body = data.public(city)
    body.add("province_name", data.find("provinces", city.get("province_id").asLong)?.get("name"))
    return body
  }
}
