package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.LeafServer.Auth

/**
 * The groups of students a teacher makes in a class, to publish homework to: each a name and some
 * of the class's studentships. What the teacher makes, renames or removes is kept.
 */
class GroupRoutes(private val server: LeafServer) {
  private val data = server.data
  private val clazzes = ClazzRoutes(server)

  fun register() {
    server.route("GET", "/v3/teachers/clazzes/{clazz}/groups", Auth.USER) { call ->
      val clazzId = teacherClazz(call) ?: return@route server.error(403, "forbidden")
      server.json(JsonArray().apply { data.where("groups", "_clazz_id", clazzId).forEach { add(group(it)) } })
    }

    server.route("POST", "/v3/teachers/clazzes/{clazz}/groups", Auth.USER) { call ->
      val clazzId = teacherClazz(call) ?: return@route server.error(403, "forbidden")
      val name = call.field("name").orEmpty().trim()
      if (name.isEmpty()) return@route server.invalid("name", "分组名", "不能为空")
      val ids = studentshipIds(call, clazzId) ?: return@route server.invalid("studentship_ids", "学生", "不能为空")
      val group = data.insert("groups", JsonObject().apply {
        addProperty("_clazz_id", clazzId)
        add("teacher_id", call.user!!.get("id"))
        addProperty("name", name)
        add("_studentship_ids", ids)
      })
      server.json(group(group), 201)
    }

    server.route("PATCH", "/v3/teachers/clazzes/{clazz}/groups/{group}", Auth.USER) { call ->
      val group = ownGroup(call) ?: return@route server.error(404, "not_found")
      call.field("name")?.trim()?.let { if (it.isEmpty()) return@route server.invalid("name", "分组名", "不能为空") else group.addProperty("name", it) }
      if (call.fieldValues("studentship_ids[]").isNotEmpty()) {
        group.add("_studentship_ids", studentshipIds(call, group.get("_clazz_id").asLong) ?: return@route server.invalid("studentship_ids", "学生", "不能为空"))
      }
      server.json(group(group))
    }

    server.route("DELETE", "/v3/teachers/clazzes/{clazz}/groups/{group}", Auth.USER) { call ->
      val group = ownGroup(call) ?: return@route server.error(404, "not_found")
      data.delete("groups", group.get("id").asLong)
      server.json(group(group))
    }
  }

  /**
   * The class of the path, when the signed-in teacher teaches it.
   */
  private fun teacherClazz(call: LeafServer.Call): Long? {
    val clazzId = call.param("clazz").toLongOrNull() ?: return null
    return clazzId.takeIf { data.where("teacherships", "teacher_id", call.user!!.get("id").asLong).any { it.get("clazz_id").asLong == clazzId } }
  }

  private fun ownGroup(call: LeafServer.Call): JsonObject? {
    val clazzId = teacherClazz(call) ?: return null
    return data.find("groups", call.param("group").toLongOrNull() ?: 0)?.takeIf { it.get("_clazz_id").asLong == clazzId }
  }

  /**
   * The studentships sent, if each is one of the class's; null when none is sent or one is not.
   */
  private fun studentshipIds(call: LeafServer.Call, clazzId: Long): JsonArray? {
    val ids = call.fieldValues("studentship_ids[]").mapNotNull { it.toLongOrNull() }
    if (ids.isEmpty() || ids.any { id -> data.find("studentships", id)?.get("clazz_id")?.asLong != clazzId }) return null
    return JsonArray().apply { ids.forEach { add(it) } }
  }

  /**
   * A group as the app reads it, with its studentships and their students.
   */
  private fun group(group: JsonObject): JsonObject = data.public(group).apply {
    add("studentships", JsonArray().apply {
      for (id in group.getAsJsonArray("_studentship_ids")) {
        val studentship = data.find("studentships", id.asLong) ?: continue
        val student = data.find("users", studentship.get("student_id").asLong) ?: continue
        add(JsonObject().apply {
          add("id", studentship.get("id"))
          add("joined_at", studentship.get("joined_at"))
          add("student", clazzes.member(student))
        })
      }
    })
  }
}
