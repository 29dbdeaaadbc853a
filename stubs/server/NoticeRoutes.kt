package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.LeafServer.Auth
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * Notices: those sent to the signed-in account (its list, one notice, marking it read), and the
 * notices of a class, which its teachers publish and edit and its students read. A class notice
 * goes to the class's students of the moment it is published.
 */
class NoticeRoutes(private val server: LeafServer) {
  private val data = server.data
  private val clazzes = ClazzRoutes(server)

  fun register() {
    server.route("GET", "/v3/account/notice_head_infos", Auth.USER) { call ->
      val userId = call.user!!.get("id").asLong
      var notices = data.records("notices").filter { isRecipient(it, userId) }
      if (call.query("unreaded") == "1" || call.query("unreaded") == "true") notices = notices.filter { !isRead(it, userId) }
      if (call.query("modal") == "1" || call.query("modal") == "true") notices = notices.filter { it.get("modal")?.asBoolean == true }
      if (call.query("filter") == "available") notices = notices.filter { !isExpired(it) }
      val limit = call.query("limit")?.toIntOrNull() ?: notices.size
      val list = JsonArray()
      for (notice in notices.sortedByDescending { it.get("published_at").asString }.take(limit)) {
        list.add(JsonObject().apply {
          add("id", notice.get("id"))
          add("notice_head", head(notice))
          addProperty("readed", isRead(notice, userId))
        })
      }
      server.json(list)
    }

    server.route("GET", "/v3/account/notices/{notice_id}", Auth.USER) { call ->
      val notice = readable(call.user!!, call.param("notice_id")) ?: return@route server.error(404, "not_found")
      server.json(data.public(notice))
    }

    server.route("PUT", "/v3/account/notices/{notice}/mark_as_read", Auth.USER) { call ->
      val user = call.user!!
      val notice = readable(user, call.param("notice")) ?: return@route server.error(404, "not_found")
      if (!isRead(notice, user.get("id").asLong)) {
        if (!notice.has("_read_by")) notice.add("_read_by", JsonArray())
        notice.getAsJsonArray("_read_by").add(user.get("id").asLong)
      }
      server.json(JsonObject())
    }

    server.route("GET", "/v3/students/clazzes/{clazz}/notices", Auth.USER) { call ->
      val user = call.user!!
      if (user.get("type").asString != "Student" || data.where("studentships", "clazz_id", call.param("clazz").toLong()).none { it.get("student_id").asLong == user.get("id").asLong }) {
        return@route server.error(403, "forbidden")
      }
      server.json(clazzNotices(call))
    }

    server.route("GET", "/v3/teachers/clazzes/{clazz}/notices", Auth.USER) { call ->
      if (!teaches(call.user!!, call.param("clazz"))) return@route server.error(403, "forbidden")
      server.json(clazzNotices(call))
    }

    server.route("POST", "/v3/teachers/clazzes/{clazz}/notices", Auth.USER) { call ->
      val teacher = call.user!!
      if (!teaches(teacher, call.param("clazz"))) return@route server.error(403, "forbidden")
      val clazzId = call.param("clazz").toLong()
      val notice = JsonObject()
      notice.addProperty("category", "clazz")
      notice.addProperty("category_text", "班级通知")
      notice.addProperty("publisher_name", teacher.get("name").asString)
      notice.addProperty("published_at", OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).toString())
      notice.add("url", null)
      notice.addProperty("modal", false)
      val invalid = edit(notice, call)
      if (invalid != null) return@route invalid
      notice.addProperty("_clazz_id", clazzId)
      notice.add("_recipient_ids", JsonArray().apply { clazzes.studentsOf(clazzId).forEach { add(it.get("id")) } })
      notice.add("_read_by", JsonArray())
      server.json(data.public(data.insert("notices", notice)))
    }

    server.route("PUT", "/v3/teachers/clazzes/{clazz}/notices/{notice}", Auth.USER) { call ->
      if (!teaches(call.user!!, call.param("clazz"))) return@route server.error(403, "forbidden")
      val notice = data.find("notices", call.param("notice").toLong())
      if (notice == null || notice.get("_clazz_id")?.asString != call.param("clazz")) return@route server.error(404, "not_found")
      val edited = notice.deepCopy()
      edit(edited, call)?.let { return@route it }
      for ((key, value) in edited.entrySet()) notice.add(key, value)
      server.json(data.public(notice))
    }
  }

  /**
   * Takes the title, content and end of a notice from the request; a 422 when one is missing.
   */
  private fun edit(notice: JsonObject, call: LeafServer.Call): okhttp3.mockwebserver.MockResponse? {
    for ((field, name) in listOf("title" to "标题", "content" to "内容", "expired_at" to "截止时间")) {
      val value = call.field(field) ?: notice.get(field)?.asString
      if (value.isNullOrBlank()) return server.invalid(field, name, "不能为空")
      notice.addProperty(field, value)
    }
    return null
  }

  private fun head(notice: JsonObject): JsonObject = JsonObject().apply {
    for (field in listOf("id", "category", "category_text", "title", "publisher_name", "published_at", "url", "modal")) add(field, notice.get(field))
  }

  private fun clazzNotices(call: LeafServer.Call): JsonArray {
    var notices = data.where("notices", "_clazz_id", call.param("clazz").toLong())
    if (call.query("filter") == "available") notices = notices.filter { !isExpired(it) }
    return JsonArray().apply { notices.sortedByDescending { it.get("published_at").asString }.forEach { add(data.public(it)) } }
  }

  private fun teaches(user: JsonObject, clazz: String): Boolean =
    user.get("type").asString == "Teacher" && data.where("teacherships", "teacher_id", user.get("id").asLong).any { it.get("clazz_id").asString == clazz }

  /**
   * A notice its recipients may read, and the teachers of its class.
   */
  private fun readable(user: JsonObject, noticeId: String): JsonObject? {
    val notice = noticeId.toLongOrNull()?.let { data.find("notices", it) } ?: return null
    val clazz = notice.get("_clazz_id")?.asString
    return if (isRecipient(notice, user.get("id").asLong) || (clazz != null && teaches(user, clazz))) notice else null
  }

  private fun isRecipient(notice: JsonObject, userId: Long): Boolean =
    notice.getAsJsonArray("_recipient_ids")?.any { it.asLong == userId } == true

  private fun isRead(notice: JsonObject, userId: Long): Boolean =
    notice.getAsJsonArray("_read_by")?.any { it.asLong == userId } == true

  private fun isExpired(notice: JsonObject): Boolean =
    OffsetDateTime.parse(notice.get("expired_at").asString).isBefore(OffsetDateTime.now())
}
