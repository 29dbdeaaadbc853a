package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import server.LeafServer.Auth
import java.time.OffsetDateTime

/**
 * The notices sent to an account: the heads the home screen asks for (unread, modal, not expired),
 * one notice in full, and marking one as read.
 */
class NoticeRoutes(private val server: LeafServer) {
  private val data = server.data

  fun register() {
    server.route("GET", "/v3/account/notice_head_infos", Auth.USER) { call ->
      val userId = call.user!!.get("id").asLong
      val heads = noticesOf(userId)
        .filter { call.query("unreaded") != "1" || !isRead(it, userId) }
        .filter { call.query("modal") != "1" || it.get("modal")?.asBoolean == true }
        .filter { call.query("filter") != "available" || OffsetDateTime.parse(it.get("expired_at").asString).isAfter(OffsetDateTime.now()) }
        .sortedByDescending { it.get("published_at").asString }
        .take(call.query("limit")?.toIntOrNull() ?: Int.MAX_VALUE)
      server.json(JsonArray().apply {
        heads.forEach { notice ->
          add(JsonObject().apply {
            add("id", notice.get("id"))
            add("notice_head", data.public(notice).apply { remove("content") })
            addProperty("readed", isRead(notice, userId))
          })
        }
      })
    }

    server.route("GET", "/v3/account/notices/{notice_id}", Auth.USER) { call ->
      val notice = noticeFor(call.user!!, call.param("notice_id")) ?: return@route server.error(404, "not_found")
      server.json(data.public(notice))
    }

    server.route("PUT", "/v3/account/notices/{notice}/mark_as_read", Auth.USER) { call ->
      val notice = noticeFor(call.user!!, call.param("notice")) ?: return@route server.error(404, "not_found")
      val readBy = notice.getAsJsonArray("_read_by") ?: JsonArray().also { notice.add("_read_by", it) }
      val userId = call.user.get("id").asLong
      if (!isRead(notice, userId)) readBy.add(JsonPrimitive(userId))
      server.json(JsonObject())
    }
  }

  private fun noticesOf(userId: Long): List<JsonObject> =
    data.records("notices").filter { notice -> notice.get("_recipient_ids")?.asJsonArray?.any { it.asLong == userId } == true }

  private fun noticeFor(user: JsonObject, id: String): JsonObject? =
    noticesOf(user.get("id").asLong).firstOrNull { it.get("id").asString == id }

  fun isRead(notice: JsonObject, userId: Long): Boolean = notice.get("_read_by")?.asJsonArray?.any { it.asLong == userId } == true
}
