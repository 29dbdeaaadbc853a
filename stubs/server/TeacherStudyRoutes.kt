package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.LeafServer.Auth

/**
 * A teacher's teaching resources: the schoolbook each class is taught from
 * (teachership_schoolbooks), its textbooks, unit modules and coursewares, the homeworks published
 * from them, and a test paper with its questions and their answers.
 */
class TeacherStudyRoutes(private val server: LeafServer) {
  private val data = server.data

  fun register() {
    server.route("GET", "/v3/teachers/textbooks", Auth.USER) { call ->
      var textbooks = data.records("textbooks")
      call.query("schoolbook_id")?.let { v -> textbooks = textbooks.filter { it.get("schoolbook_id").asString == v } }
      server.json(JsonArray().apply { textbooks.forEach { add(data.public(it)) } })
    }

    server.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/unit_modules", Auth.USER) { call ->
      val modules = data.records("unit_modules").filter { it.get("schoolbook_id")?.asString == call.param("schoolbook") }
      server.json(JsonArray().apply { modules.forEach { add(data.public(it)) } })
    }

    server.route("GET", "/v3/teachers/coursewares", Auth.USER) { call ->
      val url = call.request.requestUrl!!
      // The test papers teachers made (filter "my" or "school": the cart's search, the publishing
      // screens' school and own tabs) are CartRoutes' to answer; "public" is the textbooks' own.
      if (call.query("filter") == "my" || call.query("filter") == "school") return@route server.next
      var coursewares = data.records("coursewares")
      call.query("textbook_id")?.let { v -> coursewares = coursewares.filter { it.get("textbook_id").asString == v } }
      call.query("textbook[schoolbook_id]")?.let { v ->
        coursewares = coursewares.filter { data.find("textbooks", it.get("textbook_id").asLong)?.get("schoolbook_id")?.asString == v }
      }
      val tags = url.queryParameterValues("tag_list[]").filterNotNull()
      if (tags.isNotEmpty()) coursewares = coursewares.filter { c -> c.getAsJsonArray("tag_list").any { it.asString in tags } }
      call.query("limit")?.toIntOrNull()?.let { coursewares = coursewares.take(it) }
      server.json(JsonArray().apply { coursewares.forEach { add(data.public(it)) } })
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

    server.route("GET", "/v3/teachers/test_paper_infos/{token}/interpretation", Auth.USER) { call ->
      val paper = paperByToken(call.param("token")) ?: return@route server.next
      server.json(JsonObject().apply {
        add("question_details", JsonArray().apply { questionsOf(paper).forEach { add(questionDetail(it)) } })
        add("suite_details", JsonArray())
      })
    }
    // The other coursewares as a teacher previews them, and the readings a teacher tries out.
    WorkoutRoutes(server).apply {
      courseware("/v3/teachers/listen_texts/{token}", "ListenText")
      courseware("/v3/teachers/references/{token}", "Reference")
      courseware("/v3/teachers/repeat_texts/{token}", "RepeatText")
      courseware("/v3/teachers/speech_texts/{token}", "SpeechText")
    }

    server.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/unit_texts", Auth.USER) { call ->
      server.json(JsonArray().apply { StudyRoutes(server).unitTexts(call.param("schoolbook").toLongOrNull() ?: 0, emptyList()).forEach { add(data.public(it)) } })
    }

    server.route("POST", "/v3/teachers/speakable_texts/{speakable_text_id}/records", Auth.USER) { call ->
      val courseware = data.find("coursewares", call.param("speakable_text_id").toLongOrNull() ?: 0)
        ?.takeIf { it.get("type").asString == "RepeatText" || it.get("type").asString == "SpeechText" } ?: return@route server.error(404, "not_found")
      val record = StudyRoutes(server).keepSpeakableRecord("teacher_speakable_records", call, courseware, "teacher_id")
        ?: return@route server.invalid("audio", "录音", "不能为空")
      server.json(data.public(record), 201)
    }
  }

  private fun id(record: JsonObject): Long = record.get("id").asLong

  private fun paperByToken(token: String): JsonObject? =
    data.records("coursewares").firstOrNull { it.get("token")?.asString == token && it.get("type")?.asString == "TestPaper" }

  private fun questionsOf(paper: JsonObject): List<JsonObject> =
    paper.getAsJsonArray("_entries").map { it.asJsonObject }.filter { it.has("question_id") }.mapNotNull { data.find("questions", it.get("question_id").asLong) }

  /**
   * A question as the app reads it, with its category.
   */
  fun question(question: JsonObject): JsonObject {
    val body = data.public(question)
    if (!body.has("category")) body.add("category", question.get("_category_id")?.let { data.find("question_categories", it.asLong) }?.let { data.public(it) })
    return body
  }

  /**
   * A question's answers and explanation, from its "_answers" (input id: answers) and "_explain".
   */
  fun questionDetail(question: JsonObject): JsonObject {
    val answers = question.getAsJsonObject("_answers") ?: JsonObject()
    val correctInputs = JsonArray()
    for (input in question.getAsJsonArray("inputs").map { it.asJsonObject }) {
      correctInputs.add(JsonObject().apply {
        add("id", input.get("id"))
        add("question_input_id", input.get("id"))
        add("question_id", question.get("id"))
        for (field in listOf("input_name", "size", "weight", "keyboard")) add(field, input.get(field))
        add("display_answers", answers.get(input.get("id").asString) ?: JsonArray())
      })
    }
    return JsonObject().apply {
      add("id", question.get("id"))
      add("question_id", question.get("id"))
      add("correct_inputs", correctInputs)
      add("explain_content_html", question.get("_explain"))
      add("formatted_explan", JsonArray())
    }
  }
}
