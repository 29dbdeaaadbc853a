package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import server.LeafServer.Auth
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * A student's self-study of textbooks: schoolbooks, their textbooks, unit modules and
 * coursewares, and the test papers a student practises on, with the answer sheets kept in memory
 * (in [sheets], under the [owner] field; a teacher's practice keeps its own).
 */
class StudyRoutes(private val server: LeafServer, private val sheets: String = "study_answer_sheets", private val owner: String = "student_id") {
  private val data = server.data

  /**
   * The schoolbook each student chose last per subject: "userId-subjectId" -> schoolbook id.
   */
  private val chosenSchoolbooks = HashMap<String, Long>()

  fun register() {
    server.route("GET", "/v3/students/grades/{grade}/subjects/{subject}/my_schoolbook", Auth.USER) { call ->
      val subjectId = call.param("subject").toLongOrNull() ?: 0
      val gradeCode = gradeCode(call.param("grade"), call.user!!)
      val schoolbooks = data.records("schoolbooks").filter { it.get("subject_id").asLong == subjectId }
      val chosen = chosenSchoolbooks["${call.user.get("id").asLong}-$subjectId"]?.let { id -> schoolbooks.firstOrNull { it.get("id").asLong == id } }
      val schoolbook = chosen
        ?: schoolbooks.firstOrNull { it.get("grade_code")?.asString == gradeCode && it.get("_schooling")?.asBoolean == true }
        ?: schoolbooks.firstOrNull()
        ?: return@route server.error(404, "not_found", "暂无教材")
      server.json(data.public(schoolbook))
    }

    server.route("GET", "/v3/students/subjects/{subject}/schoolbooks", Auth.USER, ::schoolbooks)

    server.route("GET", "/v3/students/textbooks", Auth.USER) { call ->
      val schoolbookId = call.query("schoolbook_id")?.toLongOrNull() ?: 0
      // Browsing a schoolbook's textbooks makes it the one the student studies in its subject.
      data.find("schoolbooks", schoolbookId)?.let { chosenSchoolbooks["${call.user!!.get("id").asLong}-${it.get("subject_id").asLong}"] = schoolbookId }
      server.json(array(data.where("textbooks", "schoolbook_id", schoolbookId).map { data.public(it) }))
    }

    server.route("GET", "/v3/students/schoolbooks/{schoolbook}/spreads", Auth.USER) { call ->
      val schoolbookId = call.param("schoolbook").toLongOrNull() ?: 0
      server.json(array(data.where("spreads", "schoolbook_id", schoolbookId).filter { call.query("position") == null || it.get("position")?.asString == call.query("position") }))
    }

    server.route("GET", "/v3/students/schoolbooks/{schoolbook}/unit_modules", Auth.USER) { call ->
      server.json(array(data.where("unit_modules", "schoolbook_id", call.param("schoolbook").toLongOrNull() ?: 0).map { data.public(it) }))
    }

    server.route("GET", "/v3/students/coursewares", Auth.USER) { call ->
      val textbookId = call.query("textbook_id")?.toLongOrNull()
      val schoolbookIds = call.request.requestUrl!!.queryParameterValues("textbook[schoolbook_ids]").mapNotNull { it?.toLongOrNull() }
      val limit = call.query("limit")?.toIntOrNull() ?: Int.MAX_VALUE
      val list = data.records("coursewares").filter { courseware ->
        val textbook = data.find("textbooks", courseware.get("textbook_id").asLong)
        (textbookId == null || courseware.get("textbook_id").asLong == textbookId) &&
          (schoolbookIds.isEmpty() || (textbook != null && schoolbookIds.contains(textbook.get("schoolbook_id").asLong)))
      }
      server.json(array(list.take(limit).map { data.public(it) }))
    }

    server.route("GET", "/v3/students/textbooks/{textbook}/stat_by_coursewares", Auth.USER) { call ->
      val textbookId = call.param("textbook").toLongOrNull() ?: 0
      val stats = data.where("coursewares", "textbook_id", textbookId).mapNotNull { courseware ->
        val submitted = sheetsOf(call.user!!, courseware.get("id").asLong).filter { !it.get("submitted_at").isJsonNull }
        if (submitted.isEmpty()) return@mapNotNull null
        JsonObject().apply {
          add("id", courseware.get("id"))
          add("courseware_id", courseware.get("id"))
          addProperty("total_partitions_count", 1)
          addProperty("finished_partitions_count", 1)
          add("latest_finished_at", submitted.last().get("submitted_at"))
        }
      }
      server.json(array(stats))
    }

    server.route("POST", "/v3/students/test_papers/{test_paper}/answer_sheets/start", Auth.USER) { call ->
      val paper = testPaper(call) ?: return@route server.error(404, "not_found")
      if (!subscribed(call.user!!, paper)) return@route server.error(402, "payment_required", "请去家长端开通")
      start(call, paper)
    }

    server.route("GET", "/v3/students/test_papers/{test_paper}/answer_sheets/draft", Auth.USER) { call ->
      val sheet = sheetsOf(call.user!!, call.param("test_paper").toLongOrNull() ?: 0).lastOrNull { it.get("submitted_at").isJsonNull }
        ?: return@route server.error(404, "not_found")
      server.json(sheet)
    }

    server.route("GET", "/v3/students/test_papers/{test_paper}/answer_sheets/submitted", Auth.USER) { call ->
      val sheet = sheetsOf(call.user!!, call.param("test_paper").toLongOrNull() ?: 0).lastOrNull { !it.get("submitted_at").isJsonNull }
        ?: return@route server.error(404, "not_found")
      server.json(sheet)
    }

    server.route("GET", "/v3/students/test_papers/{test_paper}/answer_sheet_heads", Auth.USER) { call ->
      val sheets = sheetsOf(call.user!!, call.param("test_paper").toLongOrNull() ?: 0).filter { !it.get("submitted_at").isJsonNull }
      server.json(array(sheets.reversed().map { sheet ->
        JsonObject().apply { for (key in listOf("id", "spent_time", "submitted_at", "accuracy", "score")) add(key, sheet.get(key)) }
      }))
    }

    server.route("GET", "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}", Auth.USER) { call ->
      server.json(sheet(call) ?: return@route server.error(404, "not_found"))
    }

    server.route("PATCH", "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/tape", Auth.USER, ::tape)

    server.route("POST", "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/submit", Auth.USER, ::submit)

    server.route("GET", "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/interpretation", Auth.USER) { call ->
      val paper = testPaper(call) ?: return@route server.error(404, "not_found")
      if (sheet(call) == null) return@route server.error(404, "not_found")
      if (!subscribed(call.user!!, paper)) return@route server.error(402, "payment_required", "请去家长端开通")
      server.json(interpretation(paper))
    }
    server.route("GET", "/v3/students/schoolbooks/{schoolbook}/unit_texts", Auth.USER) { call ->
      val moduleIds = call.request.requestUrl!!.queryParameterValues("unit_module_id").mapNotNull { it?.toLongOrNull() }
      server.json(array(unitTexts(call.param("schoolbook").toLongOrNull() ?: 0, moduleIds).map { data.public(it) }))
    }

    // A student's own readings of a speakable courseware (repeat or speech text), kept in memory.
    server.route("GET", "/v3/students/speakable_texts/{speakable_text}/records/submitted", Auth.USER) { call ->
      val record = speakableRecordsOf(call).lastOrNull() ?: return@route server.error(404, "not_found")
      server.json(data.public(record))
    }

    server.route("GET", "/v3/students/speakable_texts/{speakable_text}/speakable_record_heads", Auth.USER) { call ->
      server.json(array(speakableRecordsOf(call).reversed().map { record ->
        JsonObject().apply { for (key in listOf("id", "accuracy", "score", "created_at", "spent_time")) add(key, record.get(key)) }
      }))
    }

    server.route("GET", "/v3/students/speakable_texts/{speakable_text}/records/{speakable_record}", Auth.USER) { call ->
      val record = speakableRecordsOf(call).firstOrNull { it.get("id").asString == call.param("speakable_record") } ?: return@route server.error(404, "not_found")
      server.json(data.public(record))
    }

    server.route("POST", "/v3/students/speakable_texts/{speakable_text_id}/records", Auth.USER) { call ->
      val courseware = data.find("coursewares", call.param("speakable_text_id").toLongOrNull() ?: 0)
        ?.takeIf { it.get("type").asString == "RepeatText" || it.get("type").asString == "SpeechText" } ?: return@route server.error(404, "not_found")
      if (!subscribed(call.user!!, courseware)) return@route server.error(402, "payment_required", "请去家长端开通")
      val record = keepSpeakableRecord("study_speakable_records", call, courseware, "student_id") ?: return@route server.invalid("audio", "录音", "不能为空")
      server.json(data.public(record), 201)
    }
  }

  /**
   * A subject's schoolbooks, by the school's editions or the others, and by grade and semester.
   */
  fun schoolbooks(call: LeafServer.Call): MockResponse {
    val subjectId = call.param("subject").toLongOrNull() ?: 0
    val schooling = call.query("edition[schooling]")?.let { it == "1" || it == "true" }
    val list = data.records("schoolbooks").filter {
      it.get("subject_id").asLong == subjectId &&
        (schooling == null || (it.get("_schooling")?.asBoolean ?: false) == schooling) &&
        (call.query("grade_code") == null || it.get("grade_code")?.asString == call.query("grade_code")) &&
        (call.query("semester") == null || it.get("semester")?.asString == call.query("semester"))
    }
    return server.json(array(list.map { data.public(it) }))
  }

  /**
   * A new answer sheet of the paper for the signed-in user, its inputs blank.
   */
  fun start(call: LeafServer.Call, paper: JsonObject): MockResponse {
    val sheet = JsonObject()
    sheet.add("test_paper_id", paper.get("id"))
    sheet.addProperty(owner, call.user!!.get("id").asLong)
    sheet.addProperty("schoolbook_id", call.field("schoolbook_id")?.toLongOrNull())
    sheet.addProperty("created_at", now())
    sheet.add("submitted_at", JsonNull.INSTANCE)
    sheet.addProperty("spent_time", 0)
    sheet.addProperty("score", "0")
    sheet.addProperty("accuracy", "0")
    sheet.add("total_score", paper.get("total_score"))
    sheet.addProperty("processing_questions_count", 0)
    sheet.addProperty("pending_questions_count", 0)
    sheet.add("answer_inputs", JsonArray().apply { inputsOf(paper).forEach { add(answerInput(it, "")) } })
    sheet.add("revision_items", JsonArray())
    return server.json(data.insert(sheets, sheet))
  }

  /**
   * Keeps the answers given so far on a sheet not yet submitted.
   */
  fun tape(call: LeafServer.Call): MockResponse {
    val sheet = sheet(call) ?: return server.error(404, "not_found")
    if (!sheet.get("submitted_at").isJsonNull) return server.error(409, "conflict", "已提交")
    record(sheet, call)
    return server.json(sheet)
  }

  /**
   * Keeps the answers, grades the sheet and marks it submitted.
   */
  fun submit(call: LeafServer.Call): MockResponse {
    val sheet = sheet(call) ?: return server.error(404, "not_found")
    if (!sheet.get("submitted_at").isJsonNull) return server.error(409, "conflict", "已提交")
    val paper = data.find("coursewares", sheet.get("test_paper_id").asLong)!!
    record(sheet, call)
    grade(sheet, paper)
    call.field("spent_time")?.toLongOrNull()?.let { sheet.addProperty("spent_time", it) }
    sheet.addProperty("submitted_at", now())
    return server.json(sheet)
  }

  /**
   * A reading the app uploads: its entries with their scores; the score is their average and the
   * audio is the courseware's (the upload itself is not kept); null without the audio.
   */
  fun keepSpeakableRecord(collection: String, call: LeafServer.Call, courseware: JsonObject, owner: String): JsonObject? {
    if (call.fields["audio"] != "file") return null
    val count = call.fields.keys.count { Regex("entries_attributes\\[\\d+]\\[origin_position]").matches(it) }
    val entries = JsonArray()
    for (i in 0 until count) entries.add(JsonObject().apply {
      for (key in listOf("origin_position", "score")) addProperty(key, call.field("entries_attributes[$i][$key]"))
      for (key in listOf("origin_time", "origin_duration", "record_time", "record_duration")) addProperty(key, call.field("entries_attributes[$i][$key]")?.toDoubleOrNull())
    })
    val score = (0 until count).map { call.field("entries_attributes[$it][score]")?.toDoubleOrNull() ?: 0.0 }.average().takeIf { !it.isNaN() } ?: 0.0
    val base = call.request.requestUrl!!.let { "${it.scheme()}://${it.host()}:${it.port()}" }
    return data.insert(collection, JsonObject().apply {
      add("speakable_text_id", courseware.get("id"))
      add("courseware_id", courseware.get("id"))
      addProperty(owner, call.user!!.get("id").asLong)
      addProperty("score", BigDecimal(score).setScale(1, RoundingMode.HALF_UP).toPlainString())
      // The accuracy is a percentage, as the app shows and grades it.
      addProperty("accuracy", BigDecimal(score).setScale(1, RoundingMode.HALF_UP).toPlainString())
      addProperty("spent_time", call.field("spent_time")?.toLongOrNull() ?: 0)
      addProperty("created_at", now())
      addProperty("audio_url", "$base/media/${courseware.get("token").asString}.wav")
      add("entries", entries)
    })
  }

  /**
   * The texts of the units of a schoolbook's unit modules (of all of them when none is given).
   */
  fun unitTexts(schoolbookId: Long, moduleIds: List<Long>): List<JsonObject> {
    val unitIds = data.where("unit_modules", "schoolbook_id", schoolbookId).filter { moduleIds.isEmpty() || it.get("id").asLong in moduleIds }
      .flatMap { module -> module.getAsJsonArray("units").map { it.asJsonObject.get("id").asLong } }
    return data.records("unit_texts").filter { it.get("unit_id").asLong in unitIds }
  }

  private fun speakableRecordsOf(call: LeafServer.Call): List<JsonObject> =
    data.where("study_speakable_records", "speakable_text_id", call.param("speakable_text").toLongOrNull() ?: 0)
      .filter { it.get("student_id").asLong == call.user!!.get("id").asLong }

  private fun array(items: List<JsonElement>): JsonArray = JsonArray().apply { items.forEach { add(it) } }

  private fun now(): String = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

  /**
   * A grade given by id or code; the app sends the id of a grade option, which may be unknown,
   * and then the student's own grade is meant.
   */
  private fun gradeCode(param: String, user: JsonObject): String? {
    val grade = data.records("grades").firstOrNull { it.get("code").asString == param || it.get("id").asString == param }
    return grade?.get("code")?.asString ?: user.getAsJsonObject("primary_grade")?.get("code")?.asString
  }

  private fun subscribed(user: JsonObject, courseware: JsonObject): Boolean {
    val ticket = courseware.get("ticket_code")?.takeIf { !it.isJsonNull }?.asString ?: return true
    val today = OffsetDateTime.now()
    return user.getAsJsonArray("subscriptions")?.any { subscription ->
      val s = subscription.asJsonObject
      s.getAsJsonArray("ticket_codes").any { it.asString == ticket } && !s.get("is_expired").asBoolean &&
        OffsetDateTime.parse(s.get("expired_on").asString).isAfter(today)
    } ?: false
  }

  fun testPaper(call: LeafServer.Call): JsonObject? =
    data.find("coursewares", call.param("test_paper").toLongOrNull() ?: 0)?.takeIf { it.get("type").asString == "TestPaper" }

  private fun sheetsOf(user: JsonObject, testPaperId: Long): List<JsonObject> =
    data.where(sheets, "test_paper_id", testPaperId).filter { it.get(owner).asLong == user.get("id").asLong }

  private fun sheet(call: LeafServer.Call): JsonObject? =
    sheetsOf(call.user!!, call.param("test_paper").toLongOrNull() ?: 0).firstOrNull { it.get("id").asString == call.param("answer_sheet") }

  private fun questionsOf(paper: JsonObject): List<JsonObject> =
    paper.getAsJsonArray("_entries").map { it.asJsonObject }.filter { it.has("question_id") }.mapNotNull { data.find("questions", it.get("question_id").asLong) }

  private fun inputsOf(paper: JsonObject): List<JsonObject> =
    questionsOf(paper).flatMap { it.getAsJsonArray("inputs").map { input -> input.asJsonObject } }

  /**
   * An input's answers, from its question's "_answers" (input id: answers).
   */
  private fun answersOf(input: JsonObject): JsonArray =
    data.find("questions", input.get("question_id").asLong)?.getAsJsonObject("_answers")?.getAsJsonArray(input.get("id").asString) ?: JsonArray()

  private fun answerInput(input: JsonObject, answer: String): JsonObject = JsonObject().apply {
    add("id", input.get("id"))
    add("question_id", input.get("question_id"))
    add("question_input_id", input.get("id"))
    addProperty("answer_text", answer)
    addProperty("spent_time", 0)
    addProperty("state", if (answer.isBlank()) "unfilled" else "draft")
  }

  /**
   * Keeps the answers the app sent, as fields "i_<input id>[answer_text]".
   */
  private fun record(sheet: JsonObject, call: LeafServer.Call) {
    for (element in sheet.getAsJsonArray("answer_inputs")) {
      val input = element.asJsonObject
      val answer = call.field("i_${input.get("question_input_id").asLong}[answer_text]") ?: continue
      input.addProperty("answer_text", answer)
      input.addProperty("state", if (answer.isBlank()) "unfilled" else "draft")
    }
  }

  /**
   * Marks each answer against the question's correct answers; a question scores when all its
   * inputs are right; the accuracy is the percentage of the total score.
   */
  private fun grade(sheet: JsonObject, paper: JsonObject) {
    val inputs = inputsOf(paper).associateBy { it.get("id").asLong }
    for (element in sheet.getAsJsonArray("answer_inputs")) {
      val answer = element.asJsonObject
      val input = inputs[answer.get("question_input_id").asLong] ?: continue
      val text = answer.get("answer_text")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
      val correct = answersOf(input).any { it.asString.equals(text.trim(), ignoreCase = true) }
      answer.addProperty("state", if (text.isBlank()) "unfilled" else if (correct) "correct" else "wrong")
    }
    var score = BigDecimal.ZERO
    for (entry in paper.getAsJsonArray("_entries").map { it.asJsonObject }.filter { it.get("type").asString == "question" }) {
      val questionId = entry.get("question_id").asLong
      val answers = sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }.filter { it.get("question_id").asLong == questionId }
      if (answers.isNotEmpty() && answers.all { it.get("state").asString == "correct" }) score += BigDecimal(entry.get("question_score").asString)
    }
    val total = BigDecimal(paper.get("total_score").asString)
    sheet.addProperty("score", score.toPlainString())
    sheet.addProperty("accuracy", if (total.signum() == 0) "0" else score.multiply(BigDecimal(100)).divide(total, 1, RoundingMode.HALF_UP).toPlainString())
  }

  /**
   * The paper's correct answers by question, as the app's interpretation reads them.
   */
  private fun interpretation(paper: JsonObject): JsonObject {
    val details = JsonArray()
    for (question in questionsOf(paper)) {
      details.add(JsonObject().apply {
        add("id", question.get("id"))
        add("question_id", question.get("id"))
        add("correct_inputs", JsonArray().apply {
          question.getAsJsonArray("inputs").forEach { input ->
            val i = input.asJsonObject
            add(JsonObject().apply {
              add("question_id", question.get("id"))
              add("question_input_id", i.get("id"))
              add("input_name", i.get("input_name"))
              add("keyboard", i.get("keyboard"))
              add("weight", i.get("weight"))
              add("display_answers", answersOf(i))
            })
          }
        })
        addProperty("explain_content_html", "")
      })
    }
    return JsonObject().apply {
      add("id", paper.get("id"))
      add("question_details", details)
      add("suite_details", JsonArray())
    }
  }
}
