package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import server.LeafServer.Auth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * The teacher's question cart: the schoolbook of a teachership, its units and knowledge points,
 * the question boxes to pick from, and the test papers built from them (the storehouse). A paper
 * built here stands in the coursewares as a "_storehouse" one, its entries in "_entries" naming
 * its boxes' questions; TeacherStudyRoutes lists the coursewares and TeacherHomeworkRoutes shows
 * a paper. Also the schoolbook itself in the v2 shape, which both roles' textbook links ask.
 */
class CartRoutes(private val server: LeafServer, private val answerSheets: AnswerSheetRoutes) {
  private val data = server.data

  fun register() {
    server.route("GET", "/v3/teachers/schoolbooks/{schoolbook_id}/knowledges", Auth.USER) { call ->
      server.json(publicList(data.where("knowledges", "_schoolbook_id", call.param("schoolbook_id").toLong())))
    }

    server.route("GET", "/v2/teachers/question_boxes", Auth.USER) { call ->
      val ids = values(call, "question[id][]").map { it.toLong() }
      val boxes = if (ids.isNotEmpty()) {
        // The cart's questions, in the order the cart lists them.
        ids.mapNotNull { id -> data.find("question_boxes", id) }
      } else {
        val tags = values(call, "courseware[tag][]")
        val knowledgeIds = withDescendants(values(call, "question[knowledge_id]").map { it.toLong() })
        val schoolbookId = call.query("textbook[schoolbook_id]")?.toLongOrNull()
        val categoryId = call.query("question[category_id]")?.toLongOrNull()
        val coursewareId = call.query("courseware[id]")?.toLongOrNull()
        data.records("question_boxes").filter { box ->
          (schoolbookId == null || box.get("_schoolbook_id").asLong == schoolbookId) &&
            (coursewareId == null || longs(box, "_courseware_ids").contains(coursewareId)) &&
            (tags.isEmpty() || strings(box, "_tags").any { tags.contains(it) }) &&
            (knowledgeIds.isEmpty() || longs(box, "_knowledge_ids").any { knowledgeIds.contains(it) }) &&
            (categoryId == null || box.getAsJsonObject("question").getAsJsonObject("category").get("id").asLong == categoryId)
        }
      }
      server.json(publicList(page(boxes, call.query("before_row_id"), call.query("limit")) { it.get("row_id").asString }.map { box(it) }))
    }

    server.route("GET", "/v2/teachers/question_boxes/{row_id}/similar_list", Auth.USER) { call ->
      val origin = data.records("question_boxes").firstOrNull { it.get("row_id").asString == call.param("row_id") }
        ?: return@route server.error(404, "not_found")
      val without = values(call, "without_id[]").map { it.toLong() }.toSet()
      // Questions that test one of the same knowledge points.
      val similar = data.records("question_boxes").filter { box ->
        box !== origin && !without.contains(box.get("id").asLong) &&
          longs(box, "_knowledge_ids").any { longs(origin, "_knowledge_ids").contains(it) }
      }
      server.json(publicList(similar.map { box(it) }))
    }

    // A schoolbook in this version's shape (its edition as the series), as both roles' textbook links ask it.
    server.route("GET", "/v2/schoolbooks/{schoolbook}", Auth.USER) { call ->
      val schoolbook = data.find("schoolbooks", call.param("schoolbook").toLongOrNull() ?: 0) ?: return@route server.error(404, "not_found")
      val body = JsonObject()
      for (key in listOf("id", "volume_name", "grade_code", "cover_url")) body.add(key, schoolbook.get(key))
      body.add("series", schoolbook.get("edition_name"))
      body.add("subject", data.public(data.find("subjects", schoolbook.get("subject_id").asLong)!!))
      server.json(body)
    }

    // The workbooks (textbooks) of a schoolbook and their coursewares, to pick questions from.
    server.route("GET", "/v2/schoolbooks/{schoolbook}/textbooks", Auth.USER) { call ->
      server.json(publicList(data.where("textbooks", "schoolbook_id", call.param("schoolbook").toLongOrNull() ?: 0)))
    }

    server.route("GET", "/v2/schoolbooks/{schoolbook}/coursewares", Auth.USER) { call ->
      val textbookIds = values(call, "textbook_id[]").map { it.toLong() }
      val schoolbookId = call.param("schoolbook").toLongOrNull() ?: 0
      val coursewares = data.records("coursewares").filter { courseware ->
        val textbookId = courseware.get("textbook_id").asLong
        data.find("textbooks", textbookId)?.get("schoolbook_id")?.asLong == schoolbookId && (textbookIds.isEmpty() || textbookIds.contains(textbookId))
      }
      // This version of the API names the kinds in snake case (TestPaper: test_paper).
      server.json(publicList(coursewares).onEach { courseware ->
        val type = courseware.asJsonObject.get("type").asString
        courseware.asJsonObject.addProperty("type", type.replace(Regex("(?<=.)([A-Z])"), "_$1").lowercase())
      })
    }

    server.route("GET", "/v2/teachers/suite_boxes", Auth.USER) { call ->
      val ids = values(call, "suite_id[]").map { it.toLong() }.toSet()
      server.json(publicList(data.records("suite_boxes").filter { ids.contains(it.get("id").asLong) }))
    }

    server.route("POST", "/v2/teachers/sh/test_papers", Auth.USER) { call ->
      val user = call.user!!
      val name = call.field("test_paper[name]").orEmpty().trim()
      if (name.isEmpty()) return@route server.invalid("name", "名称", "不能为空")
      val questionIds = values(call, "test_paper[question_ids][]").map { it.toLong() }
      val boxes = questionIds.map { data.find("question_boxes", it) ?: return@route server.invalid("question_ids", "题目", "不存在") }
      if (boxes.isEmpty()) return@route server.invalid("question_ids", "题目", "不能为空")
      val schoolbook = call.field("schoolbook_id")?.toLongOrNull()?.let { data.find("schoolbooks", it) }
        ?: return@route server.invalid("schoolbook_id", "教材", "不存在")
      val paper = JsonObject()
      paper.addProperty("type", "TestPaper")
      paper.addProperty("token", UUID.randomUUID().toString())
      paper.addProperty("name", name)
      paper.addProperty("state", "online")
      paper.addProperty("standard", "percent")
      paper.addProperty("precision", "1")
      paper.addProperty("textbook_id", 0)
      paper.addProperty("textbook_name", schoolbook.get("edition_name").asString + " " + schoolbook.get("volume_name").asString)
      paper.add("grouping", schoolbook.get("grade_name"))
      paper.addProperty("shared", call.field("test_paper[shared]") == "1")
      paper.add("creator_id", user.get("id"))
      paper.add("creator_name", user.get("name"))
      paper.add("suggested_schoolbook_id", schoolbook.get("id"))
      paper.add("suggested_grade_name", schoolbook.get("grade_name"))
      paper.addProperty("created_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(Date()))
      paper.addProperty("total_score", boxes.sumOf { it.get("_score").asInt }.toString())
      paper.addProperty("questions_count", boxes.size)
      paper.add("partitions", JsonArray())
      call.field("test_paper[errorbag_unit_id]")?.toLongOrNull()?.let { paper.addProperty("errorbag_unit_id", it) }
      paper.add("_entries", JsonArray().apply {
        boxes.forEachIndexed { index, box ->
          add(JsonObject().apply {
            addProperty("id", index + 1)
            addProperty("type", "question")
            add("question_id", box.get("id"))
            addProperty("question_no", (index + 1).toString())
            addProperty("question_score", box.get("_score").asString)
          })
        }
      })
      paper.addProperty("_storehouse", true)
      paper.add("_subject_id", schoolbook.get("subject_id"))
      paper.add("_school_id", user.get("_school_id"))
      data.insert("coursewares", paper)
      paper.addProperty("code", "TP" + paper.get("id").asString)
      server.json(data.public(paper))
    }

    server.route("PATCH", "/v3/teachers/storehouse/test_papers/{test_paper_id}", Auth.USER) { call ->
      val paper = ownPaper(call) ?: return@route server.error(403, "forbidden")
      call.field("test_paper[shared]")?.let { paper.addProperty("shared", it == "1") }
      server.json(data.public(paper))
    }

    server.route("DELETE", "/v3/teachers/storehouse/test_papers/{test_paper_id}", Auth.USER) { call ->
      val paper = ownPaper(call) ?: return@route server.error(403, "forbidden")
      data.delete("coursewares", paper.get("id").asLong)
      MockResponse().setResponseCode(204)
    }
  }

  /**
   * The knowledge points and every point below them.
   */
  private fun withDescendants(ids: List<Long>): List<Long> {
    val found = ids.toMutableList()
    var index = 0
    while (index < found.size) {
      data.where("knowledges", "parent_id", found[index]).forEach { if (!found.contains(it.get("id").asLong)) found.add(it.get("id").asLong) }
      index++
    }
    return found
  }

  private fun ownPaper(call: LeafServer.Call): JsonObject? =
    data.find("coursewares", call.param("test_paper_id").toLongOrNull() ?: 0)
      ?.takeIf { it.get("_storehouse")?.asBoolean == true && it.get("creator_id").asLong == call.user!!.get("id").asLong }

  /**
   * A question box as the app reads it: the question, its row id and its interpretation. A box
   * holds its question as the questions collection keeps one (its explanation in "_explain").
   */
  private fun box(record: JsonObject): JsonObject {
    val body = data.public(record)
    body.add("question", data.public(record.getAsJsonObject("question")))
    body.add("interpretation", interpretation(listOf(record)))
    return body
  }

  /**
   * The answers and explanations of the boxes' questions.
   */
  private fun interpretation(boxes: List<JsonObject>): JsonObject = answerSheets.interpretationOf(boxes.map { it.getAsJsonObject("question") })

  /**
   * Keyset paging: the rows after the one named by the cursor, at most limit of them.
   */
  private fun page(rows: List<JsonObject>, before: String?, limit: String?, rowId: (JsonObject) -> String): List<JsonObject> {
    val start = if (before.isNullOrEmpty()) 0 else rows.indexOfFirst { rowId(it) == before } + 1
    // An unknown cursor is a page past the end.
    if (start == 0 && !before.isNullOrEmpty()) return emptyList()
    return rows.drop(start).take(limit?.toIntOrNull() ?: rows.size)
  }

  private fun publicList(records: List<JsonObject>): JsonArray = JsonArray().apply { records.forEach { add(data.public(it)) } }

  private fun values(call: LeafServer.Call, name: String): List<String> = call.request.requestUrl?.queryParameterValues(name)?.filterNotNull().orEmpty()

  private fun strings(record: JsonObject, field: String): List<String> = record.getAsJsonArray(field)?.map(JsonElement::getAsString).orEmpty()

  private fun longs(record: JsonObject, field: String): List<Long> = record.getAsJsonArray(field)?.map(JsonElement::getAsLong).orEmpty()
}
