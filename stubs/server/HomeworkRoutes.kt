package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.LeafServer.Auth

/**
 * A student's homework: the homework sets (workathons) of the student's class with their
 * homeworks and the student's homework papers, paged by row id and filtered by state and subject,
 * and one homework's paper.
 */
class HomeworkRoutes(private val server: LeafServer) {
  private val data = server.data

  fun register() {
    server.route("GET", "/v3/students/workathoner_infos_pagination", Auth.USER) { call ->
      val student = call.user!!
      val subjectId = call.query("workathon[subject_id]")?.toLongOrNull()
      val sets = workathonersOf(student).filter { subjectId == null || workathonOf(it).get("subject_id").asLong == subjectId }
      val filtered = when (call.query("filter")) {
        "unfinished" -> sets.filter { unfinishedCount(it) > 0 }
        "unrevised" -> sets.filter { unrevisedCount(it) > 0 }
        else -> sets
      }
      // Later pages start after the row the app saw last.
      val before = call.query("before_row_id")
      val start = if (before == null) 0 else filtered.indexOfFirst { it.get("id").asString == before } + 1
      val limit = call.query("limit")?.toIntOrNull() ?: filtered.size
      val page = filtered.drop(start).take(limit)

      val body = JsonObject()
      body.addProperty("limit", limit)
      body.addProperty("offset", start)
      body.addProperty("total_count", filtered.size)
      body.add("list", JsonArray().apply { page.forEach { add(homeworkSet(it)) } })
      body.add("extra", JsonObject().apply {
        addProperty("unfinished_homework_papers_count", sets.sumOf { unfinishedCount(it) })
        addProperty("unrevised_homework_papers_count", sets.sumOf { unrevisedCount(it) })
      })
      server.json(body)
    }

    server.route("GET", "/v3/students/homeworks/{homework}/homework_paper", Auth.USER) { call ->
      val homework = homeworkFor(call.user!!, call.param("homework")) ?: return@route server.error(404, "not_found")
      val paper = paperOf(call.user, homework) ?: return@route server.error(404, "not_found")
      server.json(data.public(paper))
    }
  }

  /**
   * The student's places in the homework sets of their class, newest first.
   */
  fun workathonersOf(student: JsonObject): List<JsonObject> =
    data.where("workathoners", "student_id", student.get("id").asLong)
      .filter { workathonOf(it).get("published")?.asBoolean == true }
      .sortedByDescending { workathonOf(it).get("published_at").asString }

  fun workathonOf(workathoner: JsonObject): JsonObject = data.find("workathons", workathoner.get("workathon_id").asLong)!!

  fun homeworksOf(workathon: JsonObject): List<JsonObject> = data.where("homeworks", "workathon_id", workathon.get("id").asLong)

  fun papersOf(workathoner: JsonObject): List<JsonObject> = data.where("homework_papers", "workathoner_id", workathoner.get("id").asLong)

  private fun unfinishedCount(workathoner: JsonObject): Int {
    val finished = papersOf(workathoner).filter { isFinished(it) }.map { it.get("homework_id").asLong }.toSet()
    return homeworksOf(workathonOf(workathoner)).count { !finished.contains(it.get("id").asLong) }
  }

  private fun unrevisedCount(workathoner: JsonObject): Int =
    papersOf(workathoner).count { isFinished(it) && it.get("revised")?.takeIf { r -> !r.isJsonNull }?.asBoolean == false }

  private fun isFinished(paper: JsonObject): Boolean = paper.get("finished_at")?.isJsonNull == false

  /**
   * A homework of a set the student is in, or null.
   */
  fun homeworkFor(student: JsonObject, homeworkId: String): JsonObject? {
    val homework = homeworkId.toLongOrNull()?.let { data.find("homeworks", it) } ?: return null
    return if (workathonerFor(student, homework) != null) homework else null
  }

  fun workathonerFor(student: JsonObject, homework: JsonObject): JsonObject? =
    data.where("workathoners", "workathon_id", homework.get("workathon_id").asLong)
      .firstOrNull { it.get("student_id").asLong == student.get("id").asLong }

  fun paperOf(student: JsonObject, homework: JsonObject): JsonObject? {
    val workathoner = workathonerFor(student, homework) ?: return null
    return papersOf(workathoner).firstOrNull { it.get("homework_id").asLong == homework.get("id").asLong }
  }

  /**
   * One row of the list: the set with its homeworks, and the student's papers of them.
   */
  private fun homeworkSet(workathoner: JsonObject): JsonObject {
    val workathon = workathonOf(workathoner)
    val body = JsonObject()
    body.add("id", workathoner.get("id"))
    body.addProperty("row_id", workathoner.get("id").asString)
    body.add("workathon", workathon(workathon))
    body.add("homework_papers", JsonArray().apply { papersOf(workathoner).forEach { add(data.public(it)) } })
    return body
  }

  fun workathon(workathon: JsonObject): JsonObject {
    val body = data.public(workathon)
    val clazz = data.find("clazzes", workathon.get("_clazz_id").asLong)!!
    body.add("clazz", JsonObject().apply {
      add("id", clazz.get("id"))
      add("fullname", clazz.get("fullname"))
      add("grade_code", clazz.get("grade_code"))
      addProperty("studentships_count", data.where("users", "_clazz_id", clazz.get("id").asLong).size)
    })
    body.add("subject_name", data.find("subjects", workathon.get("subject_id").asLong)!!.get("name"))
    body.addProperty("workathoners_count", data.where("workathoners", "workathon_id", workathon.get("id").asLong).size)
    body.add("homeworks", JsonArray().apply { homeworksOf(workathon).forEach { add(homework(it)) } })
    return body
  }

  fun homework(homework: JsonObject): JsonObject {
    val body = data.public(homework)
    body.add("schoolbook", data.public(data.find("schoolbooks", homework.get("_schoolbook_id").asLong)!!))
    return body
  }
}
