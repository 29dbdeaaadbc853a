package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import server.LeafServer.Auth
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * A teacher's class error statistics: the wrong answers of each class by question, computed from
 * the submitted sheets the server keeps (submitted_sheets: a class, a courseware and whether each
 * answer was right), and the question categories to filter them by. A record the teacher removes
 * stays out of the statistics (question_stat_removals).
 */
class ErrorStatRoutes(private val server: LeafServer) {
  private val data = server.data

  /**
   * One question's wrong answers in one class.
   */
  private class Stat(val clazzId: Long, val question: JsonObject, val courseware: JsonObject, val schoolbookId: Long) {
    var wrong = 0
    var total = 0
    var lastWrongDaysAgo = Int.MAX_VALUE
    val id: Long get() = clazzId * 100000 + question.get("id").asLong
    val percent: Double get() = if (total == 0) 0.0 else wrong * 100.0 / total
  }

  fun register() {
    server.route("GET", "/v3/teachers/question_stats_by_clazzes", Auth.USER) { call ->
      val days = call.query("since_num_days_ago")?.toIntOrNull() ?: Int.MAX_VALUE
      val list = JsonArray()
      for (clazz in teacherClazzes(call.user!!)) {
        val stats = stats(id(clazz), days).filter { it.wrong > 0 }
        val schoolbookIds = (stats.map { it.schoolbookId } + sheetSchoolbooks(id(clazz))).distinct()
        for (schoolbookId in schoolbookIds) {
          val schoolbook = data.find("schoolbooks", schoolbookId) ?: continue
          val summary = JsonArray()
          stats.filter { it.schoolbookId == schoolbookId }.groupBy { category(it.question)?.get("name")?.asString ?: "其他" }
            .forEach { (name, group) -> summary.add(JsonObject().apply { addProperty("name", name); addProperty("count", group.size) }) }
          list.add(JsonObject().apply {
            addProperty("id", id(clazz) * 100000 + schoolbookId)
            add("clazz", JsonObject().apply {
              add("id", clazz.get("id")); add("fullname", clazz.get("fullname")); add("grade_code", clazz.get("grade_code"))
              addProperty("studentships_count", data.where("studentships", "clazz_id", id(clazz)).size)
            })
            add("schoolbook", data.public(schoolbook))
            add("summary", summary)
          })
        }
      }
      server.json(list)
    }

    server.route("GET", "/v3/teachers/{clazz}/question_stat_records", Auth.USER) { call ->
      val clazz = teacherClazz(call) ?: return@route server.error(403, "forbidden")
      val days = call.query("since_num_days_ago")?.toIntOrNull() ?: Int.MAX_VALUE
      val url = call.request.requestUrl!!
      val tags = url.queryParameterValues("courseware[tag_list][]").filterNotNull()
      val gteq = call.query("clazz_wrong_percent_gteq")?.toDoubleOrNull() ?: 0.0
      var stats = stats(id(clazz), days).filter { it.wrong > 0 && it.percent >= gteq }
      call.query("schoolbook_id")?.let { v -> stats = stats.filter { it.schoolbookId.toString() == v } }
      call.query("courseware[textbook_id]")?.let { v -> stats = stats.filter { it.courseware.get("textbook_id").asString == v } }
      call.query("courseware[id]")?.let { v -> stats = stats.filter { it.courseware.get("id").asString == v } }
      call.query("question[category_id]")?.let { v -> stats = stats.filter { it.question.get("_category_id").asString == v } }
      if (tags.isNotEmpty()) stats = stats.filter { stat -> stat.courseware.getAsJsonArray("tag_list").any { it.asString in tags } }
      stats = if (call.query("sort") == "clazz_wrong_percent") {
        stats.sortedWith(compareByDescending<Stat> { it.percent }.thenBy { it.id })
      } else {
        stats.sortedWith(compareBy<Stat> { it.lastWrongDaysAgo }.thenBy { it.id })
      }
      // Pages follow the last row of the page before.
      call.query("before_row_id")?.takeIf { it.isNotEmpty() }?.let { before ->
        stats = stats.dropWhile { it.id.toString() != before }.drop(1)
      }
      call.query("limit")?.toIntOrNull()?.let { stats = stats.take(it) }
      val list = JsonArray().apply { stats.forEach { add(record(it, clazz)) } }
      server.json(list).setHeader("x-pagination-last-row-id", stats.lastOrNull()?.id?.toString() ?: "")
    }

    server.route("DELETE", "/v3/teachers/{clazz}/question_stat_records/{question_stat_record_id}", Auth.USER) { call ->
      val clazz = teacherClazz(call) ?: return@route server.error(403, "forbidden")
      val stat = stats(id(clazz), Int.MAX_VALUE).firstOrNull { it.id.toString() == call.param("question_stat_record_id") }
        ?: return@route server.error(404, "not_found")
      data.insert("question_stat_removals", JsonObject().apply {
        addProperty("clazz_id", id(clazz))
        add("question_id", stat.question.get("id"))
      })
      server.json(JsonObject())
    }

    server.route("GET", "/v3/teachers/schoolbooks/{schoolbook}/question_categories", Auth.USER) { call ->
      val schoolbookId = call.param("schoolbook").toLongOrNull() ?: return@route server.error(404, "not_found")
      val categoryIds = data.records("questions")
        .filter { question -> coursewareOf(question)?.let { schoolbookOf(it) } == schoolbookId }
        .mapNotNull { it.get("_category_id")?.asLong }.distinct()
      server.json(JsonArray().apply {
        data.records("question_categories").filter { id(it) in categoryIds }.forEach { add(data.public(it)) }
      })
    }
  }

  private fun id(record: JsonObject): Long = record.get("id").asLong

  private fun teacherClazzes(user: JsonObject): List<JsonObject> {
    if (user.get("type").asString != "Teacher") return emptyList()
    return data.where("teacherships", "teacher_id", id(user)).map { it.get("clazz_id").asLong }.distinct()
      .mapNotNull { data.find("clazzes", it) }
  }

  private fun teacherClazz(call: LeafServer.Call): JsonObject? =
    teacherClazzes(call.user!!).firstOrNull { id(it).toString() == call.param("clazz") }

  private fun coursewareOf(question: JsonObject): JsonObject? =
    question.get("_courseware_id")?.let { data.find("coursewares", it.asLong) }

  private fun schoolbookOf(courseware: JsonObject): Long? =
    data.find("textbooks", courseware.get("textbook_id").asLong)?.get("schoolbook_id")?.asLong

  private fun category(question: JsonObject): JsonObject? =
    question.get("_category_id")?.let { data.find("question_categories", it.asLong) }

  private fun sheets(clazzId: Long): List<JsonObject> = data.where("submitted_sheets", "clazz_id", clazzId)

  private fun sheetSchoolbooks(clazzId: Long): List<Long> =
    sheets(clazzId).mapNotNull { sheet -> data.find("coursewares", sheet.get("courseware_id").asLong)?.let { schoolbookOf(it) } }

  /**
   * Each question's answers in the class's sheets submitted within the last days, less the
   * records the teacher removed.
   */
  private fun stats(clazzId: Long, days: Int): List<Stat> {
    val removed = data.where("question_stat_removals", "clazz_id", clazzId).map { it.get("question_id").asLong }.toSet()
    val stats = LinkedHashMap<Long, Stat>()
    for (sheet in sheets(clazzId)) {
      val daysAgo = sheet.get("_days_ago").asInt
      if (daysAgo > days) continue
      for (answer in sheet.getAsJsonArray("answers").map { it.asJsonObject }) {
        val questionId = answer.get("question_id").asLong
        if (questionId in removed) continue
        val question = data.find("questions", questionId) ?: continue
        val courseware = coursewareOf(question) ?: continue
        val schoolbookId = schoolbookOf(courseware) ?: continue
        val stat = stats.getOrPut(questionId) { Stat(clazzId, question, courseware, schoolbookId) }
        stat.total++
        if (!answer.get("correct").asBoolean) {
          stat.wrong++
          stat.lastWrongDaysAgo = minOf(stat.lastWrongDaysAgo, daysAgo)
        }
      }
    }
    return stats.values.toList()
  }

  /**
   * A record as the app's QuestionStatistic reads it, with the school's figures for the question
   * over the sheets of all the school's classes.
   */
  private fun record(stat: Stat, clazz: JsonObject): JsonObject {
    val questionId = id(stat.question)
    val schoolClazzes = data.records("clazzes").filter { it.get("_school_id") == clazz.get("_school_id") }
    var schoolWrong = 0
    var schoolTotal = 0
    for (answer in schoolClazzes.flatMap { sheets(id(it)) }.flatMap { it.getAsJsonArray("answers").map { a -> a.asJsonObject } }) {
      if (answer.get("question_id").asLong != questionId) continue
      schoolTotal++
      if (!answer.get("correct").asBoolean) schoolWrong++
    }
    val at = OffsetDateTime.now(ZoneOffset.ofHours(8)).minusDays(stat.lastWrongDaysAgo.toLong()).truncatedTo(ChronoUnit.SECONDS).toString()
    val question = data.public(stat.question)
    question.add("category", category(stat.question)?.let { data.public(it) })
    val answers = stat.question.getAsJsonObject("_answers") ?: JsonObject()
    val correctInputs = JsonArray()
    for (input in stat.question.getAsJsonArray("inputs").map { it.asJsonObject }) {
      correctInputs.add(JsonObject().apply {
        add("id", input.get("id"))
        add("question_input_id", input.get("id"))
        addProperty("question_id", questionId)
        add("input_name", input.get("input_name"))
        add("size", input.get("size"))
        add("weight", input.get("weight"))
        add("keyboard", input.get("keyboard"))
        add("display_answers", answers.get(input.get("id").asString) ?: JsonArray())
      })
    }
    return JsonObject().apply {
      addProperty("id", stat.id)
      addProperty("clazz_id", stat.clazzId)
      addProperty("clazz_wrong_count", stat.wrong)
      addProperty("clazz_total_count", stat.total)
      addProperty("clazz_wrong_percent", stat.percent)
      add("courseware_id", stat.courseware.get("id"))
      addProperty("schoolbook_id", stat.schoolbookId)
      add("question", question)
      add("suite", null)
      add("question_details", JsonObject().apply {
        addProperty("id", questionId)
        addProperty("question_id", questionId)
        add("correct_inputs", correctInputs)
        add("explain_content_html", stat.question.get("_explain"))
        add("formatted_explan", JsonArray())
      })
      add("courseware", data.public(stat.courseware))
      add("school_question_statistic", JsonObject().apply {
        add("school_id", clazz.get("_school_id"))
        addProperty("schoolbook_id", stat.schoolbookId)
        add("courseware_id", stat.courseware.get("id"))
        addProperty("question_id", questionId)
        addProperty("school_total_count", schoolTotal)
        addProperty("school_wrong_count", schoolWrong)
        addProperty("school_wrong_percent", if (schoolTotal == 0) 0.0 else schoolWrong * 100.0 / schoolTotal)
      })
      addProperty("published_on", at)
      addProperty("created_at", at)
      addProperty("updated_at", at)
    }
  }
}
