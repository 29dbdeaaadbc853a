/*
 * Serves a student's test-paper homework: homeworkPaper resolves the path's homework through
 * HomeworkRoutes and its paper by courseware token, and every route that touches a sheet goes
 * through it. Answer sheets live in the answer_sheets collection, tied to a homework by
 * "_homework_id" and to a student by "student_id", and are changed in place. A sheet moves from
 * start, through taped drafts, to submit, which applies the answers, grades them and then copies
 * the result to the student's homework paper; revise and the interpretation need a submitted
 * sheet. paperInfo, interpretationOf, answersOf and subscribed are public and build their results
 * from the same records.
 */
package server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import server.LeafServer.Auth
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime

/**
 * A student's test-paper homework: the paper with its entries and questions, the answer sheets
 * (started, taped as a draft, submitted and graded against the answers of the data), the
 * interpretation of a submitted sheet, and the homework paper the submission finishes.
 */
class AnswerSheetRoutes(private val server: LeafServer, private val homeworks: HomeworkRoutes) {
  private val data = server.data

  fun register() {
    server.route("GET", "/v3/students/test_paper_infos/{token}", Auth.USER) { call ->
      val paper = paperByToken(call.param("token")) ?: return@route server.error(404, "not_found")
      server.json(paperInfo(paper))
    }

    // Deletes the draft before counting the student's sheets, so the count below covers only the
    // sheets left.
    server.route("POST", "/v3/students/homeworks/{homework}/answer_sheets/start", Auth.USER) { call ->
      val (homework, paper) = homeworkPaper(call) ?: return@route server.error(404, "not_found")
      val student = call.user!!
      // A new start drops the draft left from an earlier one.
      draftOf(student, homework)?.let { data.delete("answer_sheets", it.get("id").asLong) }
      val inputs = JsonArray()
      for (question in questionsOf(paper)) {
        for (input in question.getAsJsonArray("inputs").map { it.asJsonObject }) {
          inputs.add(JsonObject().apply {
            // An input id is the question input's id times 100 plus the student's sheet count for
            // this homework: input 7 with one sheet already kept gives 701.
            addProperty("id", input.get("id").asLong * 100 + sheetsOf(student, homework).size)
            add("question_id", question.get("id"))
            add("question_input_id", input.get("id"))
            add("answer_text", JsonNull.INSTANCE)
            addProperty("state", "unfilled")
            addProperty("collected", false)
            addProperty("spent_time", 0)
            add("attachments", JsonArray())
          })
        }
      }
      val sheet = JsonObject().apply {
        add("test_paper_id", paper.get("id"))
        add("student_id", student.get("id"))
        // 0 until the student has a homework paper; finishHomework sets the real id on submit.
        addProperty("homework_paper_id", homeworks.paperOf(student, homework)?.get("id")?.asLong ?: 0)
        addProperty("created_at", OffsetDateTime.now().toString())
        add("submitted_at", JsonNull.INSTANCE)
        addProperty("spent_time", 0)
        addProperty("accuracy", "0")
        addProperty("score", "0")
        add("total_score", paper.get("total_score"))
        addProperty("processing_questions_count", 0)
        addProperty("pending_questions_count", 0)
        add("answer_inputs", inputs)
        add("revision_items", JsonArray())
        add("_homework_id", homework.get("id"))
      }
      server.json(data.public(data.insert("answer_sheets", sheet)))
    }

    // The latest unsubmitted sheet of the student for this homework, or 404.
    server.route("GET", "/v3/students/homeworks/{homework}/answer_sheets/draft", Auth.USER) { call ->
      val (homework, _) = homeworkPaper(call) ?: return@route server.error(404, "not_found")
      val draft = draftOf(call.user!!, homework) ?: return@route server.error(404, "not_found")
      server.json(data.public(draft))
    }

    server.route("GET", "/v3/students/homeworks/{homework}/answer_sheets/submitted", Auth.USER) { call ->
      val (homework, _) = homeworkPaper(call) ?: return@route server.error(404, "not_found")
      // The latest submitted sheet, so a second submission shadows the first.
      val sheet = sheetsOf(call.user!!, homework).lastOrNull { !it.get("submitted_at").isJsonNull } ?: return@route server.error(404, "not_found")
      server.json(data.public(sheet))
    }

    // A draft save: answers are kept with state "draft", and a submitted sheet answers 409.
    server.route("PATCH", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/tape", Auth.USER) { call ->
      val sheet = sheetFor(call) ?: return@route server.error(404, "not_found")
      if (!sheet.get("submitted_at").isJsonNull) return@route server.error(409, "already_submitted")
      applyAnswers(sheet, call, "draft")
      server.json(data.public(sheet))
    }

    // The order matters: the answers must be on the sheet before grade reads them, and
    // finishHomework copies the score, accuracy, spent time and submitted_at, so it comes last.
    server.route("POST", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/submit", Auth.USER) { call ->
      val sheet = sheetFor(call) ?: return@route server.error(404, "not_found")
      if (!sheet.get("submitted_at").isJsonNull) return@route server.error(409, "already_submitted")
      // sheetFor found the sheet through homeworkPaper for the same call, so this lookup does not
      // give null.
      val (homework, paper) = homeworkPaper(call)!!
      applyAnswers(sheet, call, "draft")
      grade(sheet, paper)
      sheet.addProperty("submitted_at", OffsetDateTime.now().toString())
      // The spent time is changed only when the field parses as a whole number; otherwise it stays
      // as it was.
      call.field("spent_time")?.toLongOrNull()?.let { sheet.addProperty("spent_time", it) }
      finishHomework(call.user!!, homework, sheet)
      server.json(data.public(sheet))
    }

    server.route("POST", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/revise", Auth.USER) { call ->
      val sheet = sheetFor(call) ?: return@route server.error(404, "not_found")
      if (sheet.get("submitted_at").isJsonNull) return@route server.error(422, "not_submitted")
      val (homework, _) = homeworkPaper(call)!!
      revise(sheet, call)
      // The homework counts as revised once no wrong question is left.
      if (sheet.getAsJsonArray("revision_items").all { it.asJsonObject.get("state").asString == "revised" }) {
        homeworks.paperOf(call.user!!, homework)?.addProperty("revised", true)
      }
      server.json(data.public(sheet))
    }

    server.route("GET", "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/interpretation", Auth.USER) { call ->
      val sheet = sheetFor(call) ?: return@route server.error(404, "not_found")
      // The subscription check comes first, so a non-member gets 402 even where the teacher hides
      // the answers.
      val (homework, paper) = homeworkPaper(call)!!
      // The answers are for members of the paper's subject, and only once the teacher lets them be shown.
      if (!subscribed(call.user!!, paper.get("ticket_code")?.takeIf { !it.isJsonNull }?.asString)) return@route server.error(402, "payment_required")
      // A missing "allow_display_correct" counts as not allowed.
      if (homework.get("allow_display_correct")?.asBoolean != true || sheet.get("submitted_at").isJsonNull) return@route server.error(403, "forbidden")
      server.json(interpretation(paper))
    }
  }

  /**
   * A test paper by its token: a homework's (test_papers) or a textbook's courseware. Each keeps
   * its entries in "_entries" and its suites in "_suites", and its questions are in the questions collection.
   */
  fun paperByToken(token: String): JsonObject? = data.records("test_papers").firstOrNull { it.get("token").asString == token }
    ?: data.records("coursewares").firstOrNull { it.get("token")?.asString == token && it.get("type").asString == "TestPaper" }

  /**
   * A paper's questions: from the questions collection, or, for a paper built in the teacher's
   * cart, its question boxes' questions.
   */
  fun questionsOf(paper: JsonObject): List<JsonObject> {
    // Entries without "question_id" are skipped, as are ids found in neither collection; the rest
    // keep the entries' order.
    val ids = paper.getAsJsonArray("_entries").map { it.asJsonObject }.filter { it.has("question_id") }.map { it.get("question_id").asLong }
    return ids.mapNotNull { questionOf(it) }
  }

  /** A question of the collection, or the one a cart box holds (a paper built in the cart). */
  private fun questionOf(id: Long): JsonObject? = data.find("questions", id) ?: data.find("question_boxes", id)?.getAsJsonObject("question")

  fun paperInfo(paper: JsonObject): JsonObject = JsonObject().apply {
    add("id", paper.get("id"))
    add("test_paper", data.public(paper))
    add("interpretation", JsonObject().apply { add("question_details", JsonArray()); add("suite_details", JsonArray()) })
    // Entries and suites are deep copies, so nothing done to the response reaches the stored
    // paper.
    add("test_paper_entries", JsonArray().apply { paper.getAsJsonArray("_entries").forEach { add(it.deepCopy()) } })
    // The suites the entries and questions name: the passages that questions share.
    add("suites", JsonArray().apply { paper.getAsJsonArray("_suites")?.forEach { add(it.deepCopy()) } })
    add("questions", JsonArray().apply { questionsOf(paper).forEach { add(question(it)) } })
  }

  /**
   * A question as the app reads it, with its category (from "_category_id" when not kept on it).
   */
  private fun question(question: JsonObject): JsonObject = data.public(question).apply {
    // With no "_category_id", or no such category, Gson stores the null as JsonNull, so "category"
    // is present but null.
    if (!has("category")) add("category", question.get("_category_id")?.let { data.find("question_categories", it.asLong) }?.let { data.public(it) })
  }

  fun interpretation(paper: JsonObject): JsonObject = interpretationOf(questionsOf(paper))

  /**
   * The answers and explanations of the questions, as the app's interpretation reads them.
   */
  fun interpretationOf(questions: List<JsonObject>): JsonObject = JsonObject().apply {
    add("question_details", JsonArray().apply {
      for (question in questions) {
        add(JsonObject().apply {
          add("question_id", question.get("id"))
          add("correct_inputs", JsonArray().apply {
            for (input in question.getAsJsonArray("inputs").map { it.asJsonObject }) {
              add(JsonObject().apply {
                add("id", input.get("id"))
                // The input's id fills both "id" and "question_input_id".
                add("question_input_id", input.get("id"))
                add("question_id", question.get("id"))
                add("input_name", input.get("input_name"))
                add("size", input.get("size"))
                add("weight", input.get("weight"))
                add("keyboard", input.get("keyboard"))
                // Copied so the response never shares the question's stored answer array.
                add("display_answers", answersOf(question, input.get("id").asString).deepCopy())
              })
            }
          })
          // A question without "_explain" gets an empty string, used for the HTML and for the one
          // paragraph of the formatted version alike.
          val explain = question.get("_explain") ?: com.google.gson.JsonPrimitive("")
          add("explain_content_html", explain)
          add("formatted_explan", JsonArray().apply {
            add(JsonObject().apply {
              addProperty("node", "p")
              add("children", JsonArray().apply { add(JsonObject().apply { addProperty("node", "span"); add("content", explain) }) })
            })
          })
        })
      }
    })
    add("suite_details", JsonArray())
  }

  /**
   * An input's answers: from the question's "_answers" (input id: answers), or the input's own
   * "correct_answers" (as the error book's records keep them).
   */
  fun answersOf(question: JsonObject, inputId: String): JsonArray =
    question.getAsJsonObject("_answers")?.getAsJsonArray(inputId)
      ?: question.getAsJsonArray("inputs")?.map { it.asJsonObject }?.firstOrNull { it.get("id").asString == inputId }?.getAsJsonArray("correct_answers")
      ?: JsonArray()

  /**
   * A paper without a ticket code is open to all. Otherwise one subscription must list the code,
   * not be flagged expired and expire after now; a user without subscriptions gets false. An
   * "expired_on" without a zone offset makes OffsetDateTime.parse throw.
   */
  fun subscribed(user: JsonObject, ticketCode: String?): Boolean {
    if (ticketCode == null) return true
    return user.getAsJsonArray("subscriptions")?.map { it.asJsonObject }?.any { subscription ->
      subscription.get("ticket_codes").asJsonArray.any { it.asString == ticketCode } && !subscription.get("is_expired").asBoolean &&
        OffsetDateTime.parse(subscription.get("expired_on").asString).isAfter(OffsetDateTime.now())
    } == true
  }

  /**
   * Null when the homework is not the student's, its courseware is not a TestPaper, or no paper
   * has its token; the routes turn each into 404.
   */
  private fun homeworkPaper(call: LeafServer.Call): Pair<JsonObject, JsonObject>? {
    val homework = homeworks.homeworkFor(call.user!!, call.param("homework")) ?: return null
    if (homework.get("courseware_type").asString != "TestPaper") return null
    val paper = paperByToken(homework.get("courseware_token").asString) ?: return null
    return homework to paper
  }

  /**
   * The routes take the last of these as the latest, in the order data.where gives them.
   */
  private fun sheetsOf(student: JsonObject, homework: JsonObject): List<JsonObject> =
    data.where("answer_sheets", "_homework_id", homework.get("id").asLong).filter { it.get("student_id").asLong == student.get("id").asLong }

  private fun draftOf(student: JsonObject, homework: JsonObject): JsonObject? =
    sheetsOf(student, homework).lastOrNull { it.get("submitted_at").isJsonNull }

  private fun sheetFor(call: LeafServer.Call): JsonObject? {
    val (homework, _) = homeworkPaper(call) ?: return null
    // Compared as strings with the path's answer sheet id; a sheet of another homework or student
    // is never found.
    return sheetsOf(call.user!!, homework).firstOrNull { it.get("id").asString == call.param("answer_sheet") }
  }

  /**
   * Keeps the answers the app sends as "i_<input id>[answer_text]" (and spent time) on the sheet's
   * inputs; a blank answer leaves the input unfilled.
   */
  private fun applyAnswers(sheet: JsonObject, call: LeafServer.Call, state: String) {
    // An input whose answer_text field is absent is left as it was, earlier answers included.
    for (input in sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }) {
      val key = "i_" + input.get("question_input_id").asString
      val text = call.field("$key[answer_text]") ?: continue
      input.addProperty("answer_text", text)
      // A spoken answer comes as its recording and the match rate the app's scorer gave it.
      val rate = call.field("$key[answer_match_rate]")?.toBigDecimalOrNull()
      if (rate != null) input.addProperty("answer_match_rate", rate.toPlainString())
      // Only the field's presence is checked; the URL is built from the input key, not from the
      // upload.
      if (call.fields.containsKey("$key[answer_audio]")) input.addProperty("answer_audio_url", "/uploads/$key.m4a")
      // A blank text with no match rate is unfilled; a blank text with a rate of 0.8 takes the
      // given state.
      input.addProperty("state", if (text.isBlank() && rate == null) "unfilled" else state)
      call.field("$key[spent_time]")?.toIntOrNull()?.let { input.addProperty("spent_time", it) }
      if (call.fields.containsKey("$key[attachments_attributes][][file]")) {
        input.add("attachments", JsonArray().apply { add(JsonObject().apply { addProperty("file_url", "/uploads/" + key + ".jpg") }) })
      }
    }
  }

  /**
   * Checks each answer against the data's answers: a match is correct, anything else wrong; an
   * answered question the teacher checks by hand stays pending. Each question scores its entry's score in
   * proportion to its correct inputs; wrong questions become revision items.
   */
  private fun grade(sheet: JsonObject, paper: JsonObject) {
    // Scores, pending count and revision items are rebuilt from the answers on the sheet each time
    // this runs.
    val inputs = sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }
    var score = BigDecimal.ZERO
    var pending = 0
    val revisions = JsonArray()
    for (entry in paper.getAsJsonArray("_entries").map { it.asJsonObject }.filter { it.has("question_id") }) {
      val question = questionOf(entry.get("question_id").asLong) ?: continue
      val own = inputs.filter { it.get("question_id").asLong == question.get("id").asLong }
      // A manual-check question whose inputs are all answered is pending: it scores nothing now
      // and makes no revision item. With any input blank it is graded like the others. A question
      // with no inputs passes all{}, so it counts as pending.
      if (question.get("manual_check")?.asBoolean == true && own.all { it.get("answer_text")?.takeIf { a -> !a.isJsonNull }?.asString.orEmpty().isNotBlank() }) {
        own.forEach { it.addProperty("state", "pending") }
        pending += 1
        continue
      }
      for (input in own) {
        // A spoken answer passes with a match rate of 60% or more (the app's own pass line).
        val rate = input.get("answer_match_rate")?.takeIf { !it.isJsonNull }?.asBigDecimal
        // A spoken answer is judged by its rate alone and leaves "collected" as it was.
        if (rate != null) {
          input.addProperty("state", if (rate >= BigDecimal("0.6")) "correct" else "wrong")
          continue
        }
        val answer = input.get("answer_text")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        // Only the student's answer is trimmed; the stored answers must match it exactly apart
        // from letter case.
        val correct = answersOf(question, input.get("question_input_id").asString).any { it.asString.equals(answer, ignoreCase = true) }
        input.addProperty("state", if (correct) "correct" else "wrong")
        // A wrong answer goes to the error book.
        input.addProperty("collected", !correct)
      }
      val right = own.count { it.get("state").asString == "correct" }
      // Kotlin divides a BigDecimal at the scale of the left side, rounding half-even: score "6"
      // with 2 of 3 correct gives 12/3 = 4, while score "5" with 1 of 3 gives 5/3 at scale 0,
      // which is 2.
      if (own.isNotEmpty()) score += BigDecimal(entry.get("question_score").asString) * BigDecimal(right) / BigDecimal(own.size)
      // A question with any input not correct, spoken ones included, gets one pending revision
      // item, whose id is the question's id.
      if (right < own.size) {
        revisions.add(JsonObject().apply { addProperty("id", question.get("id").asLong); add("question_id", question.get("id")); addProperty("state", "pending") })
      }
    }
    val total = BigDecimal(paper.get("total_score").asString)
    // A score of 4.50 is stored as "4.5".
    sheet.addProperty("score", score.stripTrailingZeros().toPlainString())
    // Score 4 of total 6 gives 400/6, rounded to 66.7; 100.0 becomes "100", since toPlainString
    // writes no exponent. A total of 0 makes the division throw ArithmeticException.
    sheet.addProperty("accuracy", accuracy(score, total))
    sheet.addProperty("pending_questions_count", pending)
    sheet.add("revision_items", revisions)
  }

  /** An accuracy: the score as a percentage of the total, to one decimal. */
  fun accuracy(score: BigDecimal, total: BigDecimal): String =
    (score * BigDecimal(100)).divide(total, 1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

  /**
   * A revision answers the wrong questions again: a question whose inputs now all match the data's
   * answers is revised; the answers first given stay on the sheet.
   */
  private fun revise(sheet: JsonObject, call: LeafServer.Call) {
    // Only pending items are checked, so a revised question stays revised.
    for (item in sheet.getAsJsonArray("revision_items").map { it.asJsonObject }.filter { it.get("state").asString == "pending" }) {
      val question = questionOf(item.get("question_id").asLong) ?: continue
      val inputs = question.getAsJsonArray("inputs").map { it.asJsonObject.get("id").asString }
      val answers = inputs.map { call.field("i_$it[answer_text]") }
      // Every input of the question must be sent, or the item is left pending.
      if (answers.any { it == null }) continue
      // Every input must match one of its answers, with the same trim and letter-case rule as
      // grading.
      val right = inputs.zip(answers).all { (id, answer) -> answersOf(question, id).any { it.asString.equals(answer!!.trim(), ignoreCase = true) } }
      if (right) item.addProperty("state", "revised")
    }
  }

  /**
   * The submission finishes the student's homework paper, so the homework list shows it done.
   */
  private fun finishHomework(student: JsonObject, homework: JsonObject, sheet: JsonObject) {
    // Without a workathoner for the student nothing is kept, and the sheet keeps its
    // homework_paper_id.
    val workathoner = homeworks.workathonerFor(student, homework) ?: return
    val paper = homeworks.paperOf(student, homework) ?: data.insert("homework_papers", JsonObject().apply {
      add("homework_id", homework.get("id"))
      add("workathoner_id", workathoner.get("id"))
      addProperty("submission_count", 0)
      addProperty("overdue", false)
      add("confirmed_at", JsonNull.INSTANCE)
      add("checked_at", JsonNull.INSTANCE)
    })
    paper.add("accuracy", sheet.get("accuracy"))
    paper.add("score", sheet.get("score"))
    paper.add("spent_time", sheet.get("spent_time"))
    paper.add("finished_at", sheet.get("submitted_at"))
    // false while there are wrong questions to revise; JsonNull when there are none.
    paper.add("revised", if (sheet.getAsJsonArray("revision_items").size() > 0) com.google.gson.JsonPrimitive(false) else JsonNull.INSTANCE)
    // Each submission adds one, starting from 0 for a newly inserted paper.
    paper.addProperty("submission_count", paper.get("submission_count").asInt + 1)
    sheet.add("homework_paper_id", paper.get("id"))
  }
}
