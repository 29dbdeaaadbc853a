package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import server.LeafServer.Auth
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The teacher's homework: the workathons a teacher published (as cards of homeworks with their
 * counts), who takes part, their homework papers and submitted answer sheets, the test papers with
 * their interpretation, and the teacher's checking: scores given to answers, confirming a homework,
 * reminding and archiving. Scores and confirmations are kept in memory.
 */
class TeacherHomeworkRoutes(private val server: LeafServer, private val answerSheets: AnswerSheetRoutes) {
  private val data = server.data

  fun register() {
    server.route("GET", "/v3/teachers/workathon_infos_pagination", Auth.USER) { call ->
      val teacherId = call.user!!.get("id").asLong
      var rows = data.records("workathons")
        .filter { it.get("_teacher_id")?.asLong == teacherId && it.get("_archived")?.asBoolean != true }
        .sortedByDescending { it.get("published_at").asString }
        .map { workathonRow(it) }
      if (call.query("filter") == "unconfirmed") {
        rows = rows.filter { row -> row.getAsJsonArray("homework_stats").any { unconfirmed(it.asJsonObject) } }
      }
      val unconfirmedCount = rows.sumOf { row -> row.getAsJsonArray("homework_stats").count { unconfirmed(it.asJsonObject) } }
      // Keyset paging: a page asked for before a row starts after that row.
      val before = call.query("before_row_id")
      if (before != null) rows = rows.dropWhile { it.get("row_id").asString != before }.drop(1)
      val limit = call.query("limit")?.toIntOrNull() ?: rows.size
      val body = JsonObject()
      body.addProperty("limit", limit)
      body.addProperty("offset", 0)
      body.addProperty("total_count", rows.size)
      body.add("list", JsonArray().apply { rows.take(limit).forEach { add(it) } })
      body.add("extra", JsonObject().apply { addProperty("unconfirmed_homeworks_count", unconfirmedCount) })
      server.json(body)
    }

    server.route("PATCH", "/v3/teachers/workathons/{workathon}/archive", Auth.USER) { call ->
      val workathon = ownWorkathon(call) ?: return@route server.error(404, "not_found")
      workathon.addProperty("_archived", true)
      server.json(JsonPrimitive("ok"))
    }

    server.route("GET", "/v3/teachers/workathons/{workathon}/workathoners", Auth.USER) { call ->
      val workathon = ownWorkathon(call) ?: return@route server.error(404, "not_found")
      server.json(JsonArray().apply { workathoners(workathon).forEach { add(it) } })
    }

    server.route("GET", "/v3/teachers/homeworks/{homework}/homework_papers", Auth.USER) { call ->
      val homework = ownHomework(call) ?: return@route server.error(404, "not_found")
      server.json(JsonArray().apply { papersOf(homework).forEach { add(data.public(it)) } })
    }

    server.route("GET", "/v3/teachers/homeworks/{homework}/answer_sheets", Auth.USER) { call ->
      val homework = ownHomework(call) ?: return@route server.error(404, "not_found")
      val sheets = papersOf(homework).filter { it.get("finished_at")?.isJsonNull == false }
        .mapNotNull { paper -> data.where("answer_sheets", "homework_paper_id", id(paper)).lastOrNull() }
      server.json(JsonArray().apply { sheets.forEach { add(answerSheet(it)) } })
    }

    server.route("GET", "/v3/teachers/homework_papers/{homework_paper}/answer_sheets/submitted", Auth.USER) { call ->
      val sheet = data.where("answer_sheets", "homework_paper_id", call.param("homework_paper").toLong()).lastOrNull()
        ?: return@route server.error(404, "not_found")
      server.json(answerSheet(sheet))
    }

    server.route("GET", "/v3/teachers/test_paper_infos/{token}", Auth.USER) { call ->
      val paper = testPaper(call.param("token")) ?: return@route server.error(404, "not_found")
      server.json(testPaperInfo(paper))
    }

    server.route("GET", "/v3/teachers/test_paper_infos/{token}/interpretation", Auth.USER) { call ->
      val paper = testPaper(call.param("token")) ?: return@route server.error(404, "not_found")
      server.json(answerSheets.interpretation(paper))
    }

    // The teacher's scores for the answers of one question: each input checked gets its score and
    // comment, and the sheet and paper it belongs to are scored again.
    server.route("POST", "/v2/teachers/homeworks/{homework}/questions/{question}/check", Auth.USER) { call ->
      val homework = ownHomework(call) ?: return@route server.error(404, "not_found")
      val results = JsonArray()
      var success = 0
      var index = 0
      while (call.field("unchecked_answer_inputs_attributes[$index][id]") != null) {
        val inputId = call.field("unchecked_answer_inputs_attributes[$index][id]")!!.toLong()
        val score = parseScore(call.field("unchecked_answer_inputs_attributes[$index][score]"))
        val comment = call.field("unchecked_answer_inputs_attributes[$index][comment]")
        val result = JsonObject()
        result.addProperty("id", inputId)
        val found = findAnswerInput(homework, inputId)
        if (found == null || score == null || score < BigDecimal.ZERO || score > fullScore(homework, found.second)) {
          result.addProperty("status", 422)
          result.add("errors", JsonObject().apply { add("score", JsonArray().apply { add("分数不正确") }) })
        } else {
          grade(homework, found.first, found.second, score, comment)
          result.addProperty("status", 200)
          result.add("data", data.public(found.second))
          success++
        }
        results.add(result)
        index++
      }
      val body = JsonObject()
      body.addProperty("success_count", success)
      body.addProperty("errors_count", index - success)
      body.add("result", results)
      server.json(body)
    }

    server.route("PATCH", "/v3/teachers/homeworks/{homework}/answer_sheets/{answer_sheet}/answer_inputs/{answer_input}", Auth.USER) { call ->
      val homework = ownHomework(call) ?: return@route server.error(404, "not_found")
      val found = findAnswerInput(homework, call.param("answer_input").toLong())
      if (found == null || id(found.first) != call.param("answer_sheet").toLong()) return@route server.error(404, "not_found")
      val score = parseScore(call.field("score"))
      if (score == null || score < BigDecimal.ZERO || score > fullScore(homework, found.second)) return@route server.invalid("score", "分数", "不正确")
      grade(homework, found.first, found.second, score, call.field("comment"))
      server.json(data.public(found.second))
    }

    server.route("POST", "/v3/teachers/homework_infos/{homework}/confirm", Auth.USER) { call ->
      val homework = ownHomework(call) ?: return@route server.error(404, "not_found")
      val now = now()
      for (paper in papersOf(homework).filter { it.get("finished_at")?.isJsonNull == false }) {
        val sheet = data.where("answer_sheets", "homework_paper_id", id(paper)).lastOrNull()
        if (sheet != null && pendingCount(sheet) > 0) return@route server.invalid("base", "批阅", "还有未批改的题目")
        if (paper.get("confirmed_at")?.isJsonNull != false) paper.addProperty("confirmed_at", now)
        if (paper.get("checked_at")?.isJsonNull != false) paper.addProperty("checked_at", now)
      }
      server.json(homeworkBundle(homework))
    }

    server.route("PATCH", "/v3/teachers/homework_infos/{homework}/allow_display_correct", Auth.USER) { call ->
      val homework = ownHomework(call) ?: return@route server.error(404, "not_found")
      homework.addProperty("allow_display_correct", call.field("allow_display_correct").let { it == "1" || it == "true" })
      server.json(homeworkBundle(homework))
    }

    server.route("POST", "/v3/teachers/homework_infos/{homework}/remind", Auth.USER) { call ->
      val homework = ownHomework(call) ?: return@route server.error(404, "not_found")
      // Those who have not handed it in: without a paper, or with one not finished.
      val finished = papersOf(homework).filter { it.get("finished_at")?.isJsonNull == false }.map { it.get("workathoner_id").asLong }
      val unfinished = data.where("workathoners", "workathon_id", homework.get("workathon_id").asLong).map { id(it) } - finished
      homework.addProperty("_reminded_at", now())
      homework.add("_reminded", JsonArray().apply { unfinished.forEach { add(it) } })
      server.json(homeworkJson(homework))
    }
    // What a student recorded for a speaking homework, for the teacher to hear: the record, its
    // sentences' scores and the recording (a tone made here).
    server.route("GET", "/v3/teachers/homework_papers/{homework_paper}/speakable_records/submitted", Auth.USER) { call ->
      val paper = data.find("homework_papers", call.param("homework_paper").toLongOrNull() ?: 0) ?: return@route server.error(404, "not_found")
      val workathon = data.find("homeworks", paper.get("homework_id").asLong)?.let { data.find("workathons", it.get("workathon_id").asLong) }
      if (workathon?.get("_teacher_id")?.asLong != call.user!!.get("id").asLong) return@route server.error(404, "not_found")
      val record = data.where("speakable_records", "homework_paper_id", id(paper)).lastOrNull() ?: return@route server.error(404, "not_found")
      val base = call.request.requestUrl!!.let { "${it.scheme()}://${it.host()}:${it.port()}" }
      server.json(data.public(record).apply {
        add("homework_paper", data.public(paper))
        addProperty("audio_url", "$base/media/recordings/${id(record)}.wav")
      })
    }

    server.route("GET", "/media/recordings/{record}.wav", Auth.NONE) { call ->
      val record = data.find("speakable_records", call.param("record").toLongOrNull() ?: 0) ?: return@route server.error(404, "not_found")
      MockResponse().setHeader("Content-Type", "audio/wav").setBody(okio.Buffer().write(WorkoutRoutes(server).tone(record.get("_audio_seconds")?.asInt ?: 2)))
    }

    // A showcase of a homework to share: the students chosen (their sheets' scores), as a page.
    server.route("POST", "/v3/teachers/homeworks/{homework}/showcases", Auth.USER) { call ->
      val homework = ownHomework(call) ?: return@route server.error(404, "not_found")
      val studentIds = generateSequence(0) { it + 1 }.map { call.field("items_attributes[$it][student_id]") }.takeWhile { it != null }.toList()
      val showcase = data.insert("showcases", JsonObject().apply {
        add("homework_id", homework.get("id"))
        add("_student_ids", JsonArray().apply { studentIds.forEach { add(it!!.toLong()) } })
      })
      val base = call.request.requestUrl!!.let { "${it.scheme()}://${it.host()}:${it.port()}" }
      server.json(JsonObject().apply { add("id", showcase.get("id")); addProperty("url", "$base/showcases/${showcase.get("id").asString}") })
    }

    server.route("GET", "/showcases/{showcase}", Auth.NONE) { call ->
      val showcase = data.find("showcases", call.param("showcase").toLongOrNull() ?: 0) ?: return@route server.error(404, "not_found")
      val homework = data.find("homeworks", showcase.get("homework_id").asLong)!!
      val names = showcase.getAsJsonArray("_student_ids").mapNotNull { data.find("users", it.asLong)?.get("name")?.asString }
      val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${homework.get("courseware_name").asString}</title></head>" +
        "<body><h1>${homework.get("courseware_name").asString}</h1>${names.joinToString("") { "<p>$it</p>" }}</body></html>"
      MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html)
    }
  }

  // ---- what the app reads ----

  fun workathonRow(workathon: JsonObject): JsonObject {
    val row = JsonObject()
    row.addProperty("id", id(workathon))
    row.addProperty("row_id", id(workathon).toString())
    row.add("workathon", workathonJson(workathon))
    val stats = JsonArray()
    for (homework in data.where("homeworks", "workathon_id", id(workathon))) {
      val papers = papersOf(homework)
      stats.add(JsonObject().apply {
        addProperty("homework_id", id(homework))
        addProperty("finished_homework_papers_count", papers.count { it.get("finished_at")?.isJsonNull == false })
        addProperty("confirmed_homework_papers_count", papers.count { it.get("confirmed_at")?.isJsonNull == false })
        addProperty("checked_homework_papers_count", papers.count { it.get("checked_at")?.isJsonNull == false })
      })
    }
    row.add("homework_stats", stats)
    return row
  }

  fun workathonJson(workathon: JsonObject): JsonObject {
    val body = data.public(workathon)
    val clazz = data.find("clazzes", workathon.get("_clazz_id").asLong)!!
    body.add("clazz", data.public(clazz).apply { addProperty("studentships_count", students(id(clazz)).size) })
    body.addProperty("subject_name", data.find("subjects", workathon.get("subject_id").asLong)?.get("name")?.asString ?: "")
    body.add("homeworks", JsonArray().apply { data.where("homeworks", "workathon_id", id(workathon)).forEach { add(homeworkJson(it)) } })
    body.addProperty("workathoners_count", data.where("workathoners", "workathon_id", id(workathon)).size)
    return body
  }

  fun homeworkJson(homework: JsonObject): JsonObject {
    val body = data.public(homework)
    homework.get("_schoolbook_id")?.let { data.find("schoolbooks", it.asLong) }?.let { body.add("schoolbook", data.public(it)) }
    return body
  }

  private fun homeworkBundle(homework: JsonObject): JsonObject = JsonObject().apply {
    addProperty("id", id(homework))
    add("homework", homeworkJson(homework))
    add("homework_papers", JsonArray().apply { papersOf(homework).forEach { add(data.public(it)) } })
  }

  fun workathoners(workathon: JsonObject): List<JsonObject> =
    data.where("workathoners", "workathon_id", id(workathon)).mapNotNull { workathoner ->
      val student = data.find("users", workathoner.get("student_id").asLong) ?: return@mapNotNull null
      JsonObject().apply {
        addProperty("id", id(workathoner))
        add("student", member(student))
      }
    }

  /**
   * A student as a class member: the fields of the account a teacher sees.
   */
  fun member(student: JsonObject): JsonObject = JsonObject().apply {
    addProperty("type", "Student")
    add("id", student.get("id"))
    add("name", student.get("name"))
    add("usercode", student.get("usercode"))
    addProperty("username", student.get("usercode").asString)
    add("gender", student.get("gender"))
    add("gender_text", student.get("gender_text"))
    add("avatar_url", student.get("avatar_url"))
    addProperty("name_order", student.get("name").asString)
  }

  fun answerSheet(sheet: JsonObject): JsonObject {
    val body = data.public(sheet)
    val paper = data.find("homework_papers", sheet.get("homework_paper_id").asLong)!!
    body.add("score", paper.get("score"))
    body.add("accuracy", paper.get("accuracy"))
    body.addProperty("total_score", totalScore(sheet).toPlainString())
    body.addProperty("pending_questions_count", pendingCount(sheet))
    body.addProperty("processing_questions_count", 0)
    return body
  }

  fun testPaperInfo(paper: JsonObject): JsonObject {
    return JsonObject().apply {
      add("id", paper.get("id"))
      add("test_paper", data.public(paper))
      add("test_paper_entries", paper.get("_entries").deepCopy())
      add("suites", JsonArray())
      add("questions", JsonArray().apply { answerSheets.questionsOf(paper).forEach { add(data.public(it)) } })
      add("interpretation", answerSheets.interpretation(paper))
    }
  }

  fun testPaper(token: String): JsonObject? =
    data.records("coursewares").firstOrNull { it.get("token")?.asString == token && it.has("_entries") }

  // ---- checking ----

  private fun grade(homework: JsonObject, sheet: JsonObject, input: JsonObject, score: BigDecimal, comment: String?) {
    val full = fullScore(homework, input)
    input.addProperty("score", score.stripTrailingZeros().toPlainString())
    if (comment != null) input.addProperty("comment", comment)
    input.addProperty("state", when {
      score.compareTo(full) == 0 -> "correct"
      score.signum() == 0 -> "wrong"
      else -> "processed"
    })
    // The sheet's score is the sum of its answers' scores; its accuracy that sum as a percentage of the paper's.
    val total = sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }
      .fold(BigDecimal.ZERO) { sum, it -> sum + (it.get("score")?.takeUnless { s -> s.isJsonNull }?.asBigDecimal ?: BigDecimal.ZERO) }
    val paper = data.find("homework_papers", sheet.get("homework_paper_id").asLong)!!
    paper.addProperty("score", total.stripTrailingZeros().toPlainString())
    val paperTotal = totalScore(sheet)
    if (paperTotal.signum() > 0) paper.addProperty("accuracy", answerSheets.accuracy(total, paperTotal))
    paper.addProperty("checked_at", now())
  }

  private fun findAnswerInput(homework: JsonObject, inputId: Long): Pair<JsonObject, JsonObject>? {
    for (paper in papersOf(homework)) {
      for (sheet in data.where("answer_sheets", "homework_paper_id", id(paper))) {
        val input = sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }.firstOrNull { id(it) == inputId }
        if (input != null) return sheet to input
      }
    }
    return null
  }

  /**
   * What an answer can score at most: its question's score in the paper, shared out by the
   * weights of the question's inputs.
   */
  private fun fullScore(homework: JsonObject, input: JsonObject): BigDecimal {
    val paper = testPaper(homework.get("courseware_token").asString) ?: return BigDecimal.ZERO
    val questionId = input.get("question_id").asLong
    val entry = paper.getAsJsonArray("_entries").map { it.asJsonObject }
      .firstOrNull { it.get("question_id")?.asLong == questionId } ?: return BigDecimal.ZERO
    val question = data.find("questions", questionId)!!
    val inputs = question.getAsJsonArray("inputs").map { it.asJsonObject }
    val weights = inputs.fold(BigDecimal.ZERO) { sum, it -> sum + it.get("weight").asBigDecimal }
    val weight = inputs.first { id(it) == input.get("question_input_id").asLong }.get("weight").asBigDecimal
    return entry.get("question_score").asBigDecimal.multiply(weight).divide(weights, 2, RoundingMode.HALF_UP).stripTrailingZeros()
  }

  private fun totalScore(sheet: JsonObject): BigDecimal =
    data.find("coursewares", sheet.get("test_paper_id").asLong)?.get("total_score")?.asBigDecimal ?: BigDecimal("100")

  private fun pendingCount(sheet: JsonObject): Int =
    sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }.filter { it.get("state")?.asString == "pending" }
      .map { it.get("question_id").asLong }.distinct().size

  /**
   * The score as the app writes it: a number or a fraction ("5", "2.5", "5 / 2").
   */
  private fun parseScore(text: String?): BigDecimal? {
    if (text.isNullOrBlank()) return null
    val parts = text.split("/").map { it.trim() }
    return try {
      if (parts.size == 2) BigDecimal(parts[0]).divide(BigDecimal(parts[1]), 2, RoundingMode.HALF_UP) else BigDecimal(parts[0])
    } catch (e: NumberFormatException) {
      null
    }
  }

  // ---- lookups ----

  private fun ownWorkathon(call: LeafServer.Call): JsonObject? {
    val workathon = data.find("workathons", call.param("workathon").toLongOrNull() ?: return null) ?: return null
    return workathon.takeIf { it.get("_teacher_id")?.asLong == call.user!!.get("id").asLong }
  }

  private fun ownHomework(call: LeafServer.Call): JsonObject? {
    val homework = data.find("homeworks", call.param("homework").toLongOrNull() ?: return null) ?: return null
    val workathon = data.find("workathons", homework.get("workathon_id").asLong) ?: return null
    return homework.takeIf { workathon.get("_teacher_id")?.asLong == call.user!!.get("id").asLong }
  }

  private fun unconfirmed(stat: JsonObject): Boolean =
    stat.get("finished_homework_papers_count").asInt > stat.get("confirmed_homework_papers_count").asInt

  fun papersOf(homework: JsonObject): List<JsonObject> = data.where("homework_papers", "homework_id", id(homework))

  fun students(clazzId: Long): List<JsonObject> =
    data.records("users").filter { it.get("type").asString == "Student" && it.get("_clazz_id")?.asLong == clazzId }

  private fun id(record: JsonElement): Long = record.asJsonObject.get("id").asLong

  fun now(): String = OffsetDateTime.now(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
}
