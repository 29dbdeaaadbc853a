package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import server.LeafServer.Auth
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Classes and their members: the classes of an account, a class's students (studentships) and
 * teachers (teacherships) as a student or a teacher of it sees them, and what a teacher does to
 * the students of a class (add, rename, reset a password, remove).
 */
class ClazzRoutes(private val server: LeafServer) {
  private val data = server.data
  private val accounts = AccountRoutes(server)

  fun register() {
    server.route("GET", "/v2/clazzes", Auth.USER) { call ->
      server.json(JsonArray().apply { clazzesOf(call.user!!).forEach { add(clazz(it)) } })
    }

    server.route("GET", "/v3/teachers/my/teachership_infos", Auth.USER) { call ->
      val list = JsonArray()
      for (teachership in data.where("teacherships", "teacher_id", id(call.user!!))) {
        val clazz = data.find("clazzes", teachership.get("clazz_id").asLong) ?: continue
        list.add(JsonObject().apply {
          add("id", teachership.get("id"))
          add("clazz", accounts.clazz(clazz))
          add("teachership", accounts.teachership(teachership))
        })
      }
      server.json(list)
    }

    // A class's students and teachers, as a student or a teacher of it sees them.
    for (role in listOf("students", "teachers")) {
      server.route("GET", "/v3/$role/clazzes/{clazz}/studentships", Auth.USER) { call ->
        val clazz = memberClazz(call) ?: return@route server.error(403, "forbidden")
        server.json(studentships(clazz))
      }

      server.route("GET", "/v3/$role/clazzes/{clazz}/teacherships", Auth.USER) { call ->
        val clazz = memberClazz(call) ?: return@route server.error(403, "forbidden")
        server.json(teacherships(clazz))
      }
    }

    // The memberships of the class's students in the teachership's subject.
    server.route("GET", "/v3/teachers/teacherships/{teachership}/subscriptions", Auth.USER) { call ->
      val teachership = data.find("teacherships", call.param("teachership").toLong())
      if (teachership == null || teachership.get("teacher_id").asLong != id(call.user!!)) return@route server.error(403, "forbidden")
      val ticketCode = data.find("subjects", teachership.get("subject_id").asLong)?.get("ticket_code")?.asString
      val list = JsonArray()
      for (student in studentsOf(teachership.get("clazz_id").asLong)) {
        for (subscription in student.getAsJsonArray("subscriptions") ?: JsonArray()) {
          if (subscription.asJsonObject.getAsJsonArray("ticket_codes").any { it.asString == ticketCode }) list.add(subscription)
        }
      }
      server.json(list)
    }

    server.route("POST", "/v3/teachers/clazzes/{clazz}/students", Auth.USER) { call ->
      val clazz = teacherClazz(call) ?: return@route server.error(403, "forbidden")
      val name = call.field("student_name").orEmpty().trim()
      if (name.isEmpty()) return@route server.invalid("student_name", "姓名", "不能为空")
      // A new student signs in with the authcode the teacher hands out.
      val student = data.insert("users", JsonObject().apply {
        addProperty("type", "Student")
        addProperty("name", name)
        addProperty("gender", "unknown")
        addProperty("gender_text", "未知")
        addProperty("phone_required", false)
        addProperty("revision", "1")
        add("channels", JsonArray())
        add("subscriptions", JsonArray())
        addProperty("_authcode", (100000 + Math.floorMod(UUID.randomUUID().hashCode(), 900000)).toString())
        addProperty("_actived", false)
        addProperty("_school_id", clazz.get("_school_id").asLong)
      })
      student.addProperty("user_id", id(student))
      student.addProperty("usercode", "s${id(student)}")
      join(student, clazz)
      server.json(member(student))
    }

    server.route("PATCH", "/v3/teachers/clazzes/{clazz}/students/{student}", Auth.USER) { call ->
      val clazz = teacherClazz(call) ?: return@route server.error(403, "forbidden")
      val student = studentOf(clazz, call.param("student")) ?: return@route server.error(404, "not_found")
      val name = call.field("name")
      if (name != null) {
        if (name.isBlank()) return@route server.invalid("name", "姓名", "不能为空")
        student.addProperty("name", name.trim())
        server.touch(student)
      }
      server.json(member(student))
    }

    server.route("PATCH", "/v3/teachers/clazzes/{clazz}/students/{student}/reset_password", Auth.USER) { call ->
      val clazz = teacherClazz(call) ?: return@route server.error(403, "forbidden")
      val student = studentOf(clazz, call.param("student")) ?: return@route server.error(404, "not_found")
      val password = (100000 + Math.floorMod(UUID.randomUUID().hashCode(), 900000)).toString()
      student.addProperty("_password", password)
      server.json(JsonObject().apply { add("id", student.get("id")); addProperty("password", password) })
    }

    server.route("DELETE", "/v3/teachers/clazzes/{clazz_id}/studentships/{studentship_id}", Auth.USER) { call ->
      val clazz = teacherClazz(call, "clazz_id") ?: return@route server.error(403, "forbidden")
      val studentship = data.find("studentships", call.param("studentship_id").toLong())
      if (studentship == null || studentship.get("clazz_id").asLong != id(clazz)) return@route server.error(404, "not_found")
      data.delete("studentships", id(studentship))
      val student = data.find("users", studentship.get("student_id").asLong)
      if (student != null && student.get("_clazz_id")?.asLong == id(clazz)) {
        student.remove("_clazz_id")
        server.touch(student)
      }
      server.json(JsonObject())
    }
  }

  private fun id(record: JsonObject): Long = record.get("id").asLong

  private fun clazzesOf(user: JsonObject): List<JsonObject> {
    val ids = if (user.get("type").asString == "Student") {
      data.where("studentships", "student_id", id(user)).map { it.get("clazz_id").asLong }
    } else {
      data.where("teacherships", "teacher_id", id(user)).map { it.get("clazz_id").asLong }
    }
    return ids.distinct().mapNotNull { data.find("clazzes", it) }
  }

  /**
   * The class of the path, when the signed-in user is one of its students or teaches it, as the
   * path's role says.
   */
  private fun memberClazz(call: LeafServer.Call): JsonObject? =
    if (call.request.requestUrl!!.encodedPath().startsWith("/v3/students/")) studentClazz(call) else teacherClazz(call)

  /**
   * The class of the path, when the signed-in user is one of its students.
   */
  private fun studentClazz(call: LeafServer.Call): JsonObject? {
    val user = call.user!!
    if (user.get("type").asString != "Student") return null
    return clazzesOf(user).firstOrNull { id(it).toString() == call.param("clazz") }
  }

  /**
   * The class of the path, when the signed-in user teaches it.
   */
  private fun teacherClazz(call: LeafServer.Call, param: String = "clazz"): JsonObject? {
    val user = call.user!!
    if (user.get("type").asString != "Teacher") return null
    return clazzesOf(user).firstOrNull { id(it).toString() == call.param(param) }
  }

  fun studentsOf(clazzId: Long): List<JsonObject> =
    data.where("studentships", "clazz_id", clazzId).mapNotNull { data.find("users", it.get("student_id").asLong) }

  private fun studentOf(clazz: JsonObject, studentId: String): JsonObject? = studentsOf(id(clazz)).firstOrNull { id(it).toString() == studentId }

  private fun join(student: JsonObject, clazz: JsonObject) {
    data.insert("studentships", JsonObject().apply {
      addProperty("clazz_id", id(clazz))
      addProperty("student_id", id(student))
      addProperty("joined_at", OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).toString())
    })
    student.addProperty("_clazz_id", id(clazz))
  }

  /**
   * A class as the account's class list reads it: with its school and its number of students.
   */
  private fun clazz(clazz: JsonObject): JsonObject {
    val body = data.public(clazz)
    body.add("school", data.find("schools", clazz.get("_school_id").asLong)?.let { data.public(it) })
    body.addProperty("studentships_count", data.where("studentships", "clazz_id", id(clazz)).size)
    return body
  }

  private fun studentships(clazz: JsonObject): JsonArray = JsonArray().apply {
    for (studentship in data.where("studentships", "clazz_id", id(clazz))) {
      val student = data.find("users", studentship.get("student_id").asLong) ?: continue
      add(JsonObject().apply {
        add("id", studentship.get("id"))
        add("joined_at", studentship.get("joined_at"))
        add("student", member(student))
      })
    }
  }

  private fun teacherships(clazz: JsonObject): JsonArray =
    JsonArray().apply { data.where("teacherships", "clazz_id", id(clazz)).forEach { add(accounts.teachership(it)) } }

  /**
   * A student as a class's lists read it. A student is a member while one of the subscriptions is
   * not expired.
   */
  fun member(user: JsonObject): JsonObject {
    val body = JsonObject()
    body.addProperty("type", "Student")
    for (field in listOf("id", "usercode", "name", "gender", "gender_text", "avatar_url", "birthday")) {
      user.get(field)?.let { body.add(field, it) }
    }
    body.add("username", user.get("usercode"))
    user.get("_authcode")?.let { body.add("authcode", it) }
    body.addProperty("is_actived", user.get("_actived")?.asBoolean ?: true)
    val subscriptions = (user.getAsJsonArray("subscriptions") ?: JsonArray()).map { it.asJsonObject }
    body.addProperty("member_expired", subscriptions.none { !it.get("is_expired").asBoolean })
    subscriptions.maxByOrNull { it.get("expired_on").asString }?.let { body.add("member_expired_on", it.get("expired_on")) }
    return body
  }
}
