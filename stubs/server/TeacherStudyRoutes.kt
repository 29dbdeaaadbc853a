package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.LeafServer.Auth

/**
 * A teacher's teaching resources: the schoolbook each class is taught from
 * (teachership_schoolbooks), the schoolbooks to change to, its textbooks, unit modules and
 * coursewares (with the test papers built in the cart), and the homeworks published from them;
 * the test papers a teacher practises.
 */
class TeacherStudyRoutes(private val server: LeafServer) {
  private val data = server.data
  // The students' study handlers, a teacher's practice sheets kept apart from theirs.
  private val study = StudyRoutes(server, "teacher_study_answer_sheets", "teacher_id")

  fun register() {
    server.route("GET", "/v3/teachers/subjects/{subject}/schoolbooks", Auth.USER, study::schoolbooks)

    server.route("GET", "/v3/teachers/textbooks", Auth.USER) { call ->
      var textbooks = data.records("textbooks")
      call.query("schoolbook_id")?.let { v -> textbooks = textbooks.filter { it.get("schoolbook_id").asString == v } }
      server.json(JsonArray().apply { textbooks.forEach { add(data.public(it)) } })
    }

    server.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/unit_modules", Auth.USER) { call ->
      val modules = data.records("unit_modules").filter { it.get("schoolbook_id")?.asString == call.param("schoolbook") }
      server.json(JsonArray().apply { modules.forEach { add(data.public(it)) } })
    }

    // The textbooks' coursewares ("public"), and the test papers teachers built in the cart, kept
    // among them as "_storehouse" ones: a teacher's own ("my") and those shared in her school
    // ("school"), as the cart's and the publishing screens' tabs ask; newest first or by grade
    // when the cart sorts, a page after the row id the cart names, whose last id goes in a header.
    server.route("GET", "/v3/teachers/coursewares", Auth.USER) { call ->
      val url = call.request.requestUrl!!
      val user = call.user!!
      var coursewares = data.records("coursewares").filter { courseware ->
        val storehouse = courseware.get("_storehouse")?.asBoolean == true
        when (call.query("filter")) {
          "my" -> storehouse && courseware.get("creator_id").asLong == id(user)
          "school" -> storehouse && courseware.get("shared").asBoolean && courseware.get("_school_id")?.asLong == user.get("_school_id")?.asLong
          else -> !storehouse
        }
      }
      // A storehouse paper belongs to no textbook: the publish screen's 学校/我的 tabs show it under each.
      call.query("textbook_id")?.let { v -> coursewares = coursewares.filter { it.get("_storehouse")?.asBoolean == true || it.get("textbook_id").asString == v } }
      call.query("textbook[schoolbook_id]")?.let { v ->
        coursewares = coursewares.filter { data.find("textbooks", it.get("textbook_id").asLong)?.get("schoolbook_id")?.asString == v }
      }
      call.query("textbook[subject_id]")?.let { v -> coursewares = coursewares.filter { it.get("_subject_id")?.asString == v } }
      call.query("grouping")?.takeIf { it.isNotEmpty() }?.let { v -> coursewares = coursewares.filter { it.get("grouping")?.takeIf { g -> !g.isJsonNull }?.asString == v } }
      val tags = url.queryParameterValues("tag_list[]").filterNotNull()
      if (tags.isNotEmpty()) coursewares = coursewares.filter { c -> c.getAsJsonArray("tag_list")?.any { it.asString in tags } == true }
      when (call.query("sort")) {
        "grade" -> coursewares = coursewares.sortedBy { it.get("grouping")?.takeIf { g -> !g.isJsonNull }?.asString.orEmpty() }
        "created_at" -> coursewares = coursewares.sortedByDescending { it.get("created_at").asString }
      }
      call.query("before_row_id")?.let { before -> coursewares = coursewares.dropWhile { it.get("id").asString != before }.drop(1) }
      call.query("limit")?.toIntOrNull()?.let { coursewares = coursewares.take(it) }
      server.json(JsonArray().apply { coursewares.forEach { add(data.public(it)) } })
        .setHeader("X-Pagination-Last-Row-Id", coursewares.lastOrNull()?.get("id")?.asString.orEmpty())
    }

    server.route("GET", "/v3/teachers/teacherships/{teachership}/schoolbook", Auth.USER) { call ->
      val teachership = data.where("teacherships", "teacher_id", id(call.user!!)).firstOrNull { id(it).toString() == call.param("teachership") }
        ?: return@route server.error(403, "forbidden")
      val schoolbook = data.where("teachership_schoolbooks", "teachership_id", id(teachership)).firstOrNull()
        ?.let { data.find("schoolbooks", it.get("schoolbook_id").asLong) } ?: return@route server.error(404, "not_found")
      server.json(data.public(schoolbook))
    }

    server.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/spreads", Auth.USER) { call ->
      val spreads = data.records("spreads").filter { it.get("schoolbook_id").asString == call.param("schoolbook") &&
        (call.query("position") == null || it.get("position")?.asString == call.query("position")) }
      server.json(JsonArray().apply { spreads.forEach { add(data.public(it)) } })
    }

    // The other coursewares as a teacher previews them, and the readings a teacher tries out.
    WorkoutRoutes(server).apply {
      courseware("/v3/teachers/listen_texts/{token}", "ListenText")
      courseware("/v3/teachers/references/{token}", "Reference")
      courseware("/v3/teachers/repeat_texts/{token}", "RepeatText")
      courseware("/v3/teachers/speech_texts/{token}", "SpeechText")
    }

    server.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/unit_texts", Auth.USER) { call ->
      server.json(JsonArray().apply { study.unitTexts(call.param("schoolbook").toLongOrNull() ?: 0, emptyList()).forEach { add(data.public(it)) } })
    }

    server.route("POST", "/v3/teachers/speakable_texts/{speakable_text_id}/records", Auth.USER) { call ->
      val courseware = data.find("coursewares", call.param("speakable_text_id").toLongOrNull() ?: 0)
        ?.takeIf { it.get("type").asString == "RepeatText" || it.get("type").asString == "SpeechText" } ?: return@route server.error(404, "not_found")
      val record = study.keepSpeakableRecord("teacher_speakable_records", call, courseware, "teacher_id")
        ?: return@route server.invalid("audio", "录音", "不能为空")
      server.json(data.public(record), 201)
    }

    // A test paper a teacher practises, graded as the students' are.
    server.route("POST", "/v3/teachers/test_papers/{test_paper}/answer_sheets/start", Auth.USER) { call ->
      study.start(call, study.testPaper(call) ?: return@route server.error(404, "not_found"))
    }
    server.route("PATCH", "/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/tape", Auth.USER, study::tape)
    server.route("POST", "/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/submit", Auth.USER, study::submit)
  }

  private fun id(record: JsonObject): Long = record.get("id").asLong
}
