package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import server.LeafServer.Auth

/**
 * A student's error book: the wrong answers recorded for the student (errorbag_records, each
 * with its subject, semester, schoolbook, unit, courseware and question), counted by semester,
 * unit, textbook and question category, listed and removed.
 */
class ErrorbagRoutes(private val server: LeafServer) {
  private val data = server.data

  fun register() {
    server.route("GET", "/v3/commons/semesters", Auth.USER) { _ -> server.json(data.all("semesters")) }

    server.route("GET", "/v3/students/errorbag_stats_by_semesters", Auth.USER) { call ->
      val subjectIds = call.request.requestUrl!!.queryParameterValues("subject_ids[]").mapNotNull { it?.toLongOrNull() }
      val records = recordsOf(call.user!!).filter { subjectIds.isEmpty() || subjectIds.contains(it.get("_subject_id").asLong) }
      val stats = records.groupBy { it.get("_subject_id").asLong to it.get("_semester_id")?.takeIf { s -> !s.isJsonNull }?.asLong }
        .map { (key, group) ->
          JsonObject().apply {
            addProperty("id", key.first * 1000 + (key.second ?: 0))
            addProperty("subject_id", key.first)
            addProperty("semester_id", key.second)
            addProperty("count", group.size)
            add("summary", counts(group.groupBy { it.getAsJsonObject("question").getAsJsonObject("category").get("name").asString }))
          }
        }
      server.json(array(stats))
    }

    server.route("GET", "/v3/students/errorbag/records/stat_by_unit_modules", Auth.USER) { call ->
      val records = filtered(call)
      val stats = records.groupBy { it.get("_schoolbook_id").asLong }.mapNotNull { (schoolbookId, group) ->
        val schoolbook = data.find("schoolbooks", schoolbookId) ?: return@mapNotNull null
        JsonObject().apply {
          add("schoolbook", data.public(schoolbook))
          add("unit_modules", array(data.where("unit_modules", "schoolbook_id", schoolbookId).map { data.public(it) }))
          add("summary", array(group.groupBy { it.get("_unit_module_id").asLong to it.get("_unit_id").asLong }.map { (unit, records) ->
            JsonObject().apply {
              addProperty("unit_module_id", unit.first)
              addProperty("unit_id", unit.second)
              addProperty("count", records.size)
            }
          }))
        }
      }
      server.json(array(stats))
    }

    server.route("GET", "/v3/students/errorbag/records/stat_by_textbooks", Auth.USER) { call ->
      val records = filtered(call)
      val stats = records.groupBy { it.get("_schoolbook_id").asLong }.mapNotNull { (schoolbookId, group) ->
        val schoolbook = data.find("schoolbooks", schoolbookId) ?: return@mapNotNull null
        val withCourseware = group.filter { it.get("_courseware_id")?.isJsonNull == false }
        JsonObject().apply {
          add("schoolbook", data.public(schoolbook))
          add("textbooks", array(withCourseware.map { it.get("_textbook_id").asLong }.distinct().mapNotNull { data.find("textbooks", it)?.let { t -> data.public(t) } }))
          add("summary", array(withCourseware.groupBy { it.get("_courseware_id").asLong }.mapNotNull { (coursewareId, records) ->
            val courseware = data.find("coursewares", coursewareId) ?: return@mapNotNull null
            JsonObject().apply {
              add("textbook_id", courseware.get("textbook_id"))
              add("courseware_id", courseware.get("id"))
              add("courseware_name", courseware.get("name"))
              addProperty("count", records.size)
            }
          }))
        }
      }
      server.json(array(stats))
    }

    server.route("GET", "/v3/students/errorbag/records/stat_by_question_categories", Auth.USER) { call ->
      val categories = filtered(call).groupBy { it.getAsJsonObject("question").getAsJsonObject("category").get("id").asLong }.map { (_, records) ->
        records.first().getAsJsonObject("question").getAsJsonObject("category").deepCopy().apply { addProperty("errorbag_questions_count", records.size) }
      }
      server.json(JsonObject().apply { add("question_categories", array(categories)) })
    }

    server.route("GET", "/v3/students/errorbag/records", Auth.USER) { call ->
      fun ids(name: String) = call.query(name)?.split(",")?.mapNotNull { it.trim().toLongOrNull() }.orEmpty()
      val unitIds = ids("unit_ids")
      val coursewareIds = ids("courseware_ids")
      val categoryIds = ids("question_category_ids")
      val records = recordsOf(call.user!!).filter { record ->
        (unitIds.isEmpty() || unitIds.contains(record.get("_unit_id").asLong)) &&
          (coursewareIds.isEmpty() || (record.get("_courseware_id")?.isJsonNull == false && coursewareIds.contains(record.get("_courseware_id").asLong))) &&
          (categoryIds.isEmpty() || categoryIds.contains(record.getAsJsonObject("question").getAsJsonObject("category").get("id").asLong))
      }
      val offset = call.query("offset")?.toIntOrNull() ?: 0
      val limit = call.query("limit")?.toIntOrNull() ?: 50
      server.json(array(records.drop(offset).take(limit).map { data.public(it) }))
    }

    server.route("DELETE", "/v3/students/errorbag/records", Auth.USER) { call ->
      val questionIds = call.query("question_ids")?.split(",")?.mapNotNull { it.trim().toLongOrNull() }.orEmpty()
      if (questionIds.isEmpty()) return@route server.invalid("question_ids", "错题", "不能为空")
      val removed = recordsOf(call.user!!).filter { questionIds.contains(it.getAsJsonObject("question").get("id").asLong) }
      removed.forEach { data.delete("errorbag_records", it.get("id").asLong) }
      server.json(JsonObject().apply { addProperty("removed_count", removed.size) })
    }
  }

  private fun array(items: List<JsonElement>): JsonArray = JsonArray().apply { items.forEach { add(it) } }

  private fun counts(groups: Map<String, List<JsonObject>>): JsonArray =
    array(groups.map { (name, records) -> JsonObject().apply { addProperty("name", name); addProperty("count", records.size) } })

  private fun recordsOf(user: JsonObject): List<JsonObject> = data.where("errorbag_records", "_student_id", user.get("id").asLong)

  /**
   * The student's records of a subject and, when given, a semester (an empty semester_id means
   * records without one).
   */
  private fun filtered(call: LeafServer.Call): List<JsonObject> {
    val subjectId = call.query("subject_id")?.toLongOrNull()
    val semester = call.query("semester_id")
    return recordsOf(call.user!!).filter { record ->
      val recordSemester = record.get("_semester_id")?.takeIf { !it.isJsonNull }?.asLong
      (subjectId == null || record.get("_subject_id").asLong == subjectId) &&
        (semester == null || (if (semester.isEmpty()) recordSemester == null else recordSemester == semester.toLongOrNull()))
    }
  }
}
