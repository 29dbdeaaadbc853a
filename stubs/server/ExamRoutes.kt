package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import server.LeafServer.Auth

/**
 * Exams a student makes from wrong answers: redoing the wrong questions of a submitted homework
 * sheet or of the error book, or strengthening with other questions of the same categories. An
 * exam holds at most settings' "exam_questions_limit" questions; the rest wait for the next exam.
 * Exams are kept in memory ("exams") with the questions they hold and the ones left.
 */
class ExamRoutes(private val server: LeafServer, private val sheets: AnswerSheetRoutes) {
  private val data = server.data

  fun register() {
    server.route("POST", "/v3/students/answer_sheets/{answer_sheet_id}/redo_exams", Auth.USER) { call ->
      val (sheet, paper) = sheetOf(call) ?: return@route server.error(404, "not_found")
      if (!sheets.subscribed(call.user!!, ticketOf(paper))) return@route server.error(402, "payment_required", "请去家长端开通")
      val questions = wrongQuestionIds(sheet).mapNotNull { data.find("questions", it) }
      create(call.user, "RedoExam", paper.get("name").asString + " 错题重做", questions)
    }

    server.route("POST", "/v3/students/answer_sheets/{answer_sheet_id}/strengthen_exams", Auth.USER) { call ->
      val (sheet, paper) = sheetOf(call) ?: return@route server.error(404, "not_found")
      if (!sheets.subscribed(call.user!!, ticketOf(paper)))  return@route server.error(402, "payment_required", "请去家长端开通")
      val wrong = wrongQuestionIds(sheet).mapNotNull { data.find("questions", it) }
      val own = sheets.questionsOf(paper).map { id(it) }
      create(call.user, "StrengthenExam", paper.get("name").asString + " 巩固练习", alike(wrong, own))
    }

    server.route("POST", "/v3/students/errorbag/{subject}/redo_exams", Auth.USER) { call ->
      val subject = data.find("subjects", call.param("subject").toLongOrNull() ?: 0) ?: return@route server.error(404, "not_found")
      if (!sheets.subscribed(call.user!!, ticketOf(subject))) return@route server.error(402, "payment_required", "请去家长端开通")
      val questions = records(call, subject).map { it.getAsJsonObject("question") }
      create(call.user, "ErrorbagRedoExam", subject.get("name").asString + " 错题重做", questions)
    }

    server.route("POST", "/v3/students/errorbag/{subject}/strengthen_exams", Auth.USER) { call ->
      val subject = data.find("subjects", call.param("subject").toLongOrNull() ?: 0) ?: return@route server.error(404, "not_found")
      if (!sheets.subscribed(call.user!!, ticketOf(subject))) return@route server.error(402, "payment_required", "请去家长端开通")
      val wrong = records(call, subject).map { it.getAsJsonObject("question") }
      create(call.user, "ErrorbagStrengthenExam", subject.get("name").asString + " 巩固练习", alike(wrong, emptyList()))
    }

    server.route("GET", "/v3/students/exams/{exam}", Auth.USER) { call ->
      server.json(data.public(examOf(call) ?: return@route server.error(404, "not_found")))
    }

    server.route("POST", "/v3/students/exams/{exam}/submit", Auth.USER) { call ->
      val exam = examOf(call) ?: return@route server.error(404, "not_found")
      if (exam.get("state").asString == "processed") return@route server.error(409, "conflict", "已提交")
      grade(exam, call)
      exam.addProperty("state", "processed")
      server.json(data.public(exam))
    }

    server.route("POST", "/v3/students/exams/{exam}/next", Auth.USER) { call ->
      val exam = examOf(call) ?: return@route server.error(404, "not_found")
      val rest = exam.getAsJsonArray("_rest").map { it.asJsonObject }
      if (rest.isEmpty()) return@route server.invalid("exam", "试卷", "没有更多题目了")
      val next = build(call.user!!, exam.get("type").asString, exam.get("heading_title").asString, rest)
      next.addProperty("generated_times", exam.get("generated_times").asInt + 1)
      server.json(data.public(next))
    }
  }

  private fun id(record: JsonObject): Long = record.get("id").asLong

  private fun ticketOf(record: JsonObject): String? = record.get("ticket_code")?.takeIf { !it.isJsonNull }?.asString

  private fun array(items: List<JsonElement>): JsonArray = JsonArray().apply { items.forEach { add(it) } }

  /**
   * The student's own submitted homework sheet and its test paper.
   */
  private fun sheetOf(call: LeafServer.Call): Pair<JsonObject, JsonObject>? {
    val sheet = data.find("answer_sheets", call.param("answer_sheet_id").toLongOrNull() ?: 0)
      ?.takeIf { it.get("student_id").asLong == id(call.user!!) && !it.get("submitted_at").isJsonNull } ?: return null
    val paper = data.find("test_papers", sheet.get("test_paper_id").asLong) ?: data.find("coursewares", sheet.get("test_paper_id").asLong) ?: return null
    return sheet to paper
  }

  private fun wrongQuestionIds(sheet: JsonObject): List<Long> =
    sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }.filter { it.get("collected")?.asBoolean == true }.map { it.get("question_id").asLong }.distinct()

  /**
   * The student's error-book records of a subject, narrowed by the query the app sends (semester,
   * units, coursewares, question categories).
   */
  private fun records(call: LeafServer.Call, subject: JsonObject): List<JsonObject> {
    val url = call.request.requestUrl!!
    fun ids(name: String) = url.queryParameterValues(name).mapNotNull { it?.toLongOrNull() }
    val semester = call.query("semester_id")?.toLongOrNull()
    val units = ids("unit_ids[]")
    val coursewares = ids("courseware_ids[]")
    val categories = ids("question_category_ids[]")
    return data.where("errorbag_records", "_student_id", id(call.user!!)).filter { record ->
      record.get("_subject_id").asLong == id(subject) &&
        (semester == null || record.get("_semester_id")?.takeIf { !it.isJsonNull }?.asLong == semester) &&
        (units.isEmpty() || units.contains(record.get("_unit_id").asLong)) &&
        (coursewares.isEmpty() || record.get("_courseware_id")?.takeIf { !it.isJsonNull }?.asLong in coursewares) &&
        (categories.isEmpty() || categoryOf(record.getAsJsonObject("question")) in categories)
    }
  }

  private fun categoryOf(question: JsonObject): Long? =
    question.getAsJsonObject("category")?.get("id")?.asLong ?: question.get("_category_id")?.takeIf { !it.isJsonNull }?.asLong

  /**
   * Questions of the bank in the categories of the given ones, leaving out those and the excluded ones.
   */
  private fun alike(questions: List<JsonObject>, excluded: List<Long>): List<JsonObject> {
    val categories = questions.mapNotNull { categoryOf(it) }.toSet()
    val taken = questions.map { id(it) }.toSet() + excluded
    return data.records("questions").filter { categoryOf(it) in categories && id(it) !in taken }
  }

  private fun create(student: JsonObject, type: String, title: String, questions: List<JsonObject>) =
    if (questions.isEmpty()) server.invalid("exam", "题目", "暂无可练习的题目") else server.json(data.public(build(student, type, title, questions)))

  /**
   * A new exam of the first questions (up to the limit); the others are left for the next one.
   */
  private fun build(student: JsonObject, type: String, title: String, questions: List<JsonObject>): JsonObject {
    val limit = data.settings().get("exam_questions_limit")?.asInt ?: questions.size
    val taken = questions.take(limit)
    val rest = questions.drop(limit)
    val exam = data.insert("exams", JsonObject().apply {
      addProperty("type", type)
      addProperty("heading_title", title)
      addProperty("remain_records_count", rest.size)
      addProperty("generated_times", 1)
      addProperty("state", "created")
      add("_student_id", student.get("id"))
      add("_questions", array(taken))
      add("_rest", array(rest))
    })
    exam.add("exam", JsonObject().apply {
      add("id", exam.get("id"))
      add("test_paper_entries", entries(taken))
      add("questions", array(taken.map { data.public(it) }))
      add("question_suites", JsonArray())
      add("answer_inputs", JsonArray())
      add("interpretation", sheets.interpretationOf(taken))
    })
    return exam
  }

  /**
   * The questions grouped by their category, each group under a heading of its name.
   */
  private fun entries(questions: List<JsonObject>): JsonArray {
    val entries = JsonArray()
    var no = 0
    for ((_, group) in questions.groupBy { categoryOf(it) }) {
      val name = group.first().getAsJsonObject("category")?.get("name")?.asString
        ?: group.first().get("_category_id")?.let { data.find("question_categories", it.asLong)?.get("name")?.asString } ?: "练习"
      entries.add(JsonObject().apply {
        addProperty("id", entries.size() + 1); addProperty("type", "heading"); addProperty("level", 2)
        add("formatted_content", LeafServer.parse("[{\"node\": \"h2\", \"children\": [{\"node\": \"span\"}]}]").apply {
          asJsonArray[0].asJsonObject.getAsJsonArray("children")[0].asJsonObject.addProperty("content", name)
        })
      })
      for (question in group) {
        entries.add(JsonObject().apply {
          addProperty("id", entries.size() + 1); addProperty("type", "question"); add("question_id", question.get("id"))
          addProperty("question_no", (++no).toString()); addProperty("question_score", "1")
        })
      }
    }
    return entries
  }

  private fun examOf(call: LeafServer.Call): JsonObject? =
    data.find("exams", call.param("exam").toLongOrNull() ?: 0)?.takeIf { it.get("_student_id").asLong == id(call.user!!) }

  /**
   * Checks the answers sent as "answer_inputs[i][question_input_id]" and "[answer_text]" against
   * the questions' answers; a question not all right is collected (stays in the error book).
   */
  private fun grade(exam: JsonObject, call: LeafServer.Call) {
    val sent = HashMap<Long, String>()
    var index = 0
    while (true) {
      val inputId = call.field("answer_inputs[$index][question_input_id]")?.toLongOrNull() ?: break
      sent[inputId] = call.field("answer_inputs[$index][answer_text]").orEmpty()
      index += 1
    }
    val content = exam.getAsJsonObject("exam")
    val answers = JsonArray()
    for (question in exam.getAsJsonArray("_questions").map { it.asJsonObject }) {
      val inputs = question.getAsJsonArray("inputs").map { it.asJsonObject }
      val states = inputs.map { input ->
        val text = sent[input.get("id").asLong]?.trim().orEmpty()
        if (text.isEmpty()) "unfilled" else if (sheets.answersOf(question, input.get("id").asString).any { it.asString.equals(text, ignoreCase = true) }) "correct" else "wrong"
      }
      val right = states.all { it == "correct" }
      for ((input, state) in inputs.zip(states)) {
        answers.add(JsonObject().apply {
          addProperty("id", input.get("id").asLong * 100 + id(exam))
          add("question_id", question.get("id"))
          add("question_input_id", input.get("id"))
          add("answer_text", sent[input.get("id").asLong]?.let { com.google.gson.JsonPrimitive(it) } ?: JsonNull.INSTANCE)
          addProperty("state", state)
          addProperty("collected", !right)
        })
      }
    }
    content.add("answer_inputs", answers)
  }
}
