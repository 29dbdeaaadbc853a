/*
 * Registers the mock server's account handlers: each route lambda reads the call's form fields and
 * path parameters, looks records up in the shared server.data collections and answers through
 * server.json, server.error or server.invalid. The user records are changed in place, so a later
 * call sees an earlier one's effect: a new phone or password, a cleared upgrade flag, a used
 * personation token. SMS confirmations link several routes: /v3/sms_confirmations issues one, and
 * the phone, upgrade, forgot-password and reset routes find it again by id, token, or phone and
 * type. account, clazz and teachership build the response shapes of users, classes and
 * teacherships.
 */
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import server.LeafServer.Auth

/**
 * Sign-in, tokens, the account and its settings, SMS confirmations, pages and the grade and
 * subject lists.
 */
class AccountRoutes(private val server: LeafServer) {
  private val data = server.data

  /**
   * Only adds handlers to the server; none of these paths answers until this has run.
   */
  fun register() {
    // The login may be a usercode, a phone or any of the user's "_logins" (findByLogin). It is
    // accepted when a non-empty password equals "_password" or a non-empty authcode equals
    // "_authcode", so either one alone signs in.
    server.route("POST", "/v3/access_token", Auth.CLIENT) { call ->
      val login = call.field("login").orEmpty()
      val password = call.field("password").orEmpty()
      val authcode = call.field("authcode").orEmpty()
      // The blank checks run before the lookup, so an empty login never reaches findByLogin.
      if (login.isBlank()) return@route server.invalid("login", "账号", "不能为空")
      if (password.isBlank() && authcode.isBlank()) return@route server.invalid("password", "密码", "不能为空")
      val user = findByLogin(login)
      // accepted is false whenever user is null, so the user!! below cannot throw.
      val accepted = user != null &&
        ((password.isNotEmpty() && password == user.get("_password")?.asString) ||
          (authcode.isNotEmpty() && authcode == user.get("_authcode")?.asString))
      if (!accepted) return@route server.error(400, "invalid_grant", "用户名或密码无效")
      // A user without "_require_upgrade" gets tokens issued with the flag false.
      server.json(server.issueTokens(user!!.get("id").asLong, user.get("_require_upgrade")?.asBoolean ?: false))
    }

    // The personation token works once: it is removed from the user before the tokens are issued,
    // so a second call with it gets 404.
    server.route("POST", "/v3/personations/{perishable_token}/access_token", Auth.CLIENT) { call ->
      val user = data.records("users").firstOrNull { it.get("_perishable_token")?.asString == call.param("perishable_token") }
        ?: return@route server.error(404, "not_found", "二维码已失效")
      user.remove("_perishable_token")
      server.json(server.issueTokens(user.get("id").asLong))
    }

    // Only grant_type "refresh_token" is taken; when server.refresh gives null for the token the
    // answer is 400 invalid_grant.
    server.route("POST", "/oauth/token", Auth.CLIENT) { call ->
      if (call.field("grant_type") != "refresh_token") return@route server.error(400, "unsupported_grant_type")
      val credentials = server.refresh(call.field("refresh_token").orEmpty())
        ?: return@route server.error(400, "invalid_grant", "凭证已失效")
      server.json(credentials)
    }

    // Answers with an empty object whatever the token, known or not.
    server.route("POST", "/oauth/revoke", Auth.NONE) { call ->
      server.revoke(call.field("token").orEmpty())
      server.json(JsonObject())
    }

    server.route("GET", "/v3/account", Auth.USER) { call -> server.json(account(call.user!!)) }

    server.route("PATCH", "/v3/account/phone", Auth.USER) { call ->
      val confirmation = server.smsConfirmation(call.field("id"))
      // All three must agree: the confirmation found by the "id" field, its answer and the phone
      // it was sent to. A wrong id, code or phone gives the same field error.
      if (confirmation == null || confirmation.answer != call.field("sms_confirmation_answer") || confirmation.phone != call.field("unconfirmed_phone")) {
        return@route server.invalid("sms_confirmation_answer", "验证码", "不正确")
      }
      // The confirmation is consumed only after it has matched, and before the phone is written.
      server.consumeSms(confirmation.token)
      call.user!!.addProperty("phone", confirmation.phone)
      server.touch(call.user)
      server.json(account(call.user))
    }

    // The code is checked against the latest "upgrade" confirmation for the user's current phone;
    // the new tokens are issued without the flag, so they carry false.
    server.route("PATCH", "/v3/account/upgrade", Auth.USER) { call ->
      val user = call.user!!
      val confirmation = answeredSms(call, user.get("phone")?.asString, "upgrade")
        ?: return@route server.invalid("sms_confirmation_answer", "验证码", "不正确")
      server.consumeSms(confirmation.token)
      user.addProperty("_require_upgrade", false)
      server.json(server.issueTokens(user.get("id").asLong))
    }

    server.route("POST", "/v3/sms_confirmations", Auth.CLIENT_OR_USER) { call ->
      // Without a phone, the code goes to the signed-in account's own phone (as for unbinding it).
      val phone = call.field("phone") ?: call.user?.get("phone")?.asString.orEmpty()
      val type = call.field("type").orEmpty()
      // The whole phone must be '1' followed by ten digits; a number with a country prefix or
      // spaces fails here.
      if (!Regex("1\\d{10}").matches(phone)) return@route server.invalid("phone", "手机号", "格式不正确")
      // After the free ones, each SMS to a phone needs a captcha answered.
      if (server.smsCount(phone) >= data.settings().get("sms_without_captcha").asInt &&
        !server.solveCaptcha(call.request.getHeader("Captcha-Key"), call.request.getHeader("Captcha-Value"))) {
        // The 412 answer carries a fresh captcha key and an image URL resolved against the
        // request's own URL, which the /v3/captchas route below serves. With sms_without_captcha
        // at 3, the fourth SMS to a phone (smsCount 3) is the first that needs the headers
        // answered.
        val (key, _) = server.newCaptcha()
        val body = JsonObject()
        body.addProperty("captcha_key", key)
        body.addProperty("captcha_image_url", call.request.requestUrl!!.resolve("/v3/captchas/$key.png").toString())
        return@route server.json(body, 412)
      }
      // A phone stored as JSON null is skipped, so it never matches.
      val owner = data.records("users").firstOrNull { it.get("phone")?.takeUnless { p -> p.isJsonNull }?.asString == phone }
      // A password reset needs a registered phone; binding needs one no user has.
      if (type == "forget_password" && owner == null) return@route server.invalid("unconfirmed_phone", "手机号", "尚未注册")
      if (type == "binding" && owner != null) return@route server.invalid("phone", "手机号", "已被使用")
      // The owner's id (null when none) is kept on the confirmation, which the reset route later
      // reads as userId. The reply's id is always 0; the token is what later calls use.
      val confirmation = server.sendSms(phone, type, owner?.get("id")?.asLong)
      server.json(JsonObject().apply { addProperty("id", 0); addProperty("token", confirmation.token) })
    }

    server.route("PATCH", "/v2/forget_passwords/{token}", Auth.CLIENT) { call ->
      val confirmation = server.smsConfirmation(call.param("token"))
      // The confirmation is found by the token in the path, must be of type forget_password and
      // answered with its code; it is not consumed here, so the reset route can still find it.
      if (confirmation == null || confirmation.type != "forget_password" || confirmation.answer != call.field("sms_confirmation_answer")) {
        return@route server.invalid("sms_confirmation_answer", "验证码", "不正确")
      }
      val body = JsonObject()
      // The same token is given twice, at the top and under reset_password, for the reset call
      // that follows.
      body.addProperty("token", confirmation.token)
      body.addProperty("unconfirmed_phone", confirmation.phone)
      body.add("reset_password", JsonObject().apply { addProperty("token", confirmation.token) })
      server.json(body)
    }

    server.route("PATCH", "/v2/reset_passwords/{token}", Auth.CLIENT) { call ->
      val confirmation = server.smsConfirmation(call.param("token"))
      // No code is checked here: the token alone names the confirmation, and its userId the user;
      // a missing confirmation, userId or user gives 404.
      val user = confirmation?.userId?.let { data.find("users", it) }
        ?: return@route server.error(404, "not_found", "验证已失效, 请重新获取验证码")
      val password = call.field("password").orEmpty()
      // A password of five characters fails; six or more passes.
      if (password.length < 6) return@route server.invalid("password", "密码", "至少6位")
      if (password != call.field("password_confirmation")) return@route server.invalid("password_confirmation", "确认密码", "与密码不一致")
      user.addProperty("_password", password)
      // Consumed only after both checks pass, so a rejected password can be sent again with the
      // same token.
      server.consumeSms(confirmation.token)
      server.json(JsonObject())
    }

    // The first page whose slug equals the path's; none gives 404.
    server.route("GET", "/v3/commons/pages/{slug}", Auth.CLIENT) { call ->
      val page = data.records("pages").firstOrNull { it.get("slug").asString == call.param("slug") }
        ?: return@route server.error(404, "not_found")
      server.json(page)
    }

    server.route("GET", "/v3/captchas/{image}", Auth.NONE) { call ->
      val code = server.captchaCode(call.param("image").removeSuffix(".png")) ?: return@route server.error(404, "not_found")
      MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(CaptchaImage.png(code)))
    }

    server.route("GET", "/v2/grades", Auth.USER) { _ -> server.json(data.all("grades")) }

    // The v2 and v3 paths answer the same list.
    server.route("GET", "/v2/students/grades/{grade}/subjects", Auth.USER) { call -> server.json(subjectsOf(call.param("grade"))) }

    server.route("GET", "/v3/students/grades/{grade}/subjects", Auth.USER) { call -> server.json(subjectsOf(call.param("grade"))) }

    server.route("GET", "/v2/teachers/subjects", Auth.USER) { call ->
      val ids = data.where("teacherships", "teacher_id", call.user!!.get("id").asLong).map { it.get("subject_id").asLong }.toSet()
      server.json(JsonArray().apply { data.records("subjects").filter { ids.contains(it.get("id").asLong) }.forEach { add(it) } })
    }
  }

  /**
   * The first user in record order that matches any of the three wins, so a login shared by two
   * users signs in the earlier one.
   */
  private fun findByLogin(login: String): JsonObject? = data.records("users").firstOrNull { user ->
    user.get("usercode")?.asString == login || user.get("phone")?.takeUnless { it.isJsonNull }?.asString == login ||
      (user.get("_logins")?.asJsonArray?.any { it.asString == login } ?: false)
  }

  /**
   * An unknown grade code gives an empty array; subjects come in the subjects collection's order,
   * not that of "subject_ids".
   */
  private fun subjectsOf(gradeCode: String): JsonArray {
    val grade = data.records("grades").firstOrNull { it.get("code").asString == gradeCode }
    val ids = grade?.getAsJsonArray("subject_ids")?.map { it.asLong }?.toSet() ?: emptySet()
    return JsonArray().apply { data.records("subjects").filter { ids.contains(it.get("id").asLong) }.forEach { add(it) } }
  }

  /**
   * The account as the app reads it: the user, with its role's extra data worked out from the
   * classes, schools and teacherships it belongs to.
   */
  /**
   * The SMS confirmation of a type last sent to a phone, when the call answers it with its code.
   */
  fun answeredSms(call: LeafServer.Call, phone: String?, type: String): LeafServer.SmsConfirmation? =
    server.smsConfirmationFor(phone, type)?.takeIf { it.answer == call.field("sms_confirmation_answer") }

  /**
   * Any type other than "Student" gets the teacher_extra shape. The homework counts are always 0.
   */
  fun account(user: JsonObject): JsonObject {
    val body = data.public(user)
    val userId = user.get("id").asLong
    val school = user.get("_school_id")?.let { data.find("schools", it.asLong) }
    if (user.get("type").asString == "Student") {
      val extra = JsonObject()
      val clazz = user.get("_clazz_id")?.let { data.find("clazzes", it.asLong) }
      // A missing "_clazz_id" or class leaves primary_clazz out rather than null.
      if (clazz != null) extra.add("primary_clazz", clazz(clazz))
      if (school != null) extra.add("primary_school", data.public(school))
      extra.addProperty("unreaded_notices_count", unreadNotices(userId))
      extra.addProperty("unfinished_homeworks_count", 0)
      // The membership as a class's lists give it (ClazzRoutes.member): expired while no
      // subscription is unexpired, and the latest expiry (none if it never subscribed).
      val subscriptions = (user.getAsJsonArray("subscriptions") ?: JsonArray()).map { it.asJsonObject }
      // With no subscriptions, none{} is true, so member_expired is true; one subscription not
      // expired makes it false.
      extra.addProperty("member_expired", subscriptions.none { !it.get("is_expired").asBoolean })
      // The latest expiry is picked by comparing the "expired_on" strings, which orders dates only
      // when all are written in one format.
      subscriptions.maxByOrNull { it.get("expired_on").asString }?.let { extra.add("member_expired_on", it.get("expired_on")) }
      body.add("student_extra", extra)
    } else {
      val extra = JsonObject()
      if (school != null) extra.add("primary_school", data.public(school))
      // Only the first of the teacher's teacherships is shown; a teacher without one has no
      // primary_teachership.
      data.where("teacherships", "teacher_id", userId).firstOrNull()?.let { extra.add("primary_teachership", teachership(it)) }
      extra.addProperty("unreaded_notices_count", unreadNotices(userId))
      extra.addProperty("unconfirmed_homeworks_count", 0)
      body.add("teacher_extra", extra)
    }
    return body
  }

  fun clazz(clazz: JsonObject): JsonObject {
    val body = data.public(clazz)
    // Counts the users whose "_clazz_id" is this class's id.
    body.addProperty("studentships_count", data.where("users", "_clazz_id", clazz.get("id").asLong).size)
    return body
  }

  fun teachership(teachership: JsonObject): JsonObject {
    val body = data.public(teachership)
    // The teacher and subject records must exist; a missing one makes the !! throw
    // NullPointerException.
    val teacher = data.find("users", teachership.get("teacher_id").asLong)!!
    body.add("teacher", JsonObject().apply { add("id", teacher.get("id")); add("name", teacher.get("name")) })
    body.addProperty("clazz_id", teachership.get("clazz_id").asLong)
    body.addProperty("subject_name", data.find("subjects", teachership.get("subject_id").asLong)!!.get("name").asString)
    return body
  }

  /**
   * A notice counts when the user is among its "_recipient_ids" and is not in "_read_by". A notice
   * without "_read_by" makes none{} give null, and null != false, so it counts as unread; one
   * listing the user gives false and is skipped.
   */
  private fun unreadNotices(userId: Long): Int =
    data.records("notices").count { notice -> notice.get("_recipient_ids")?.asJsonArray?.any { it.asLong == userId } == true &&
      notice.get("_read_by")?.asJsonArray?.none { it.asLong == userId } != false }
}
