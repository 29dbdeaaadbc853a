package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.LeafServer.Auth
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Publishing homework: the homeworks a teacher published (what a courseware list marks as given),
 * and publishing a homework to classes or to chosen students. What is published is kept, so the
 * teacher's homework list and the students' lists show it. The classes, schoolbooks, textbooks,
 * unit modules and coursewares a teacher publishes from are ClazzRoutes' and TeacherStudyRoutes'.
 */
class TeacherPublishRoutes(private val server: LeafServer, private val homework: TeacherHomeworkRoutes) {
  private val data = server.data

  fun register() {
    // The homeworks the teacher published, newest first: what a courseware list marks as given.
    server.route("GET", "/v3/teachers/homeworks", Auth.USER) { call ->
      val teacherId = call.user!!.get("id").asLong
      val clazzId = call.query("clazz_id")?.toLongOrNull()
      val textbookId = call.query("courseware[textbook_id]")?.toLongOrNull()
      val tags = call.request.requestUrl!!.queryParameterValues("courseware[tag_list][]").filterNotNull()
      val homeworks = data.records("homeworks").filter { homework ->
        val workathon = data.find("workathons", homework.get("workathon_id").asLong)
        val courseware = data.find("coursewares", homework.get("courseware_id").asLong)
        workathon != null && workathon.get("_teacher_id")?.asLong == teacherId &&
          (clazzId == null || workathon.get("_clazz_id").asLong == clazzId) &&
          (textbookId == null || courseware?.get("textbook_id")?.asLong == textbookId) &&
          (tags.isEmpty() || courseware?.getAsJsonArray("tag_list")?.any { it.asString in tags } == true)
      }.sortedByDescending { it.get("id").asLong }
      val limit = call.query("limit")?.toIntOrNull() ?: homeworks.size
      server.json(JsonArray().apply { homeworks.take(limit).forEach { add(homework.homeworkJson(it)) } })
    }

    // Publishing: one workathon per class, each with a homework per courseware chosen; to chosen
    // students (studentships) of a class, only they take part.
    server.route("POST", "/v3/teachers/batch_workathons", Auth.USER) { call ->
      val teacher = call.user!!
      val fields = call.fields
      val coursewareIds = generateSequence(0) { it + 1 }.map { fields["homeworks_attributes[$it][courseware_id]"] }.takeWhile { it != null }.map { it!!.toLong() }.toList()
      if (coursewareIds.isEmpty()) return@route server.invalid("coursewares", "作业", "尚未选择")
      val deadline = fields["deadline_at"]?.let { parseTime(it) } ?: return@route server.invalid("deadline_at", "截止时间", "尚未设置")
      val published = fields["published_at"]?.let { parseTime(it) } ?: homework.now()
      val clazzIds = call.fieldValues("clazz_ids[]").map { it.toLong() }
      val studentshipIds = call.fieldValues("studentship_ids[]").map { it.toLong() }
      val targets = LinkedHashMap<Long, List<Long>>()
      clazzIds.forEach { clazzId -> targets[clazzId] = homework.students(clazzId).map { it.get("id").asLong } }
      for (studentshipId in studentshipIds) {
        val studentship = data.find("studentships", studentshipId) ?: continue
        val clazzId = studentship.get("clazz_id").asLong
        targets[clazzId] = (targets[clazzId] ?: emptyList()) + studentship.get("student_id").asLong
      }
      if (targets.isEmpty()) return@route server.invalid("workathoners", "学生", "尚未选择")
      val own = teacherships(teacher)
      val created = JsonArray()
      for ((clazzId, studentIds) in targets) {
        val teachership = own.firstOrNull { it.get("clazz_id").asLong == clazzId } ?: return@route server.error(403, "forbidden")
        val workathon = data.insert("workathons", JsonObject().apply {
          addProperty("_clazz_id", clazzId)
          addProperty("_teacher_id", teacher.get("id").asLong)
          addProperty("subject_id", teachership.get("subject_id").asLong)
          add("assigner_name", teacher.get("name"))
          addProperty("stage", fields["stage"] ?: "home")
          addProperty("stage_text", stageText(fields["stage"]))
          addProperty("published", true)
          addProperty("published_at", published)
          addProperty("deadline_at", deadline)
          addProperty("remark", fields["remark"]?.takeIf { it.isNotBlank() })
          add("exam_no", null)
        })
        coursewareIds.forEachIndexed { i, coursewareId ->
          val courseware = data.find("coursewares", coursewareId) ?: return@forEachIndexed
          val textbook = courseware.get("textbook_id")?.let { data.find("textbooks", it.asLong) }
          data.insert("homeworks", JsonObject().apply {
            add("workathon_id", workathon.get("id"))
            add("courseware_type", courseware.get("type"))
            addProperty("courseware_id", coursewareId)
            add("courseware_token", courseware.get("token"))
            add("courseware_name", courseware.get("name"))
            add("courseware_subhead", courseware.get("subhead"))
            add("partition_name", null)
            add("courseware_standard", courseware.get("standard"))
            add("textbook_name", courseware.get("textbook_name"))
            fields["homeworks_attributes[$i][partition_id]"]?.let { addProperty("test_paper_partition_id", it.toLong()) } ?: add("test_paper_partition_id", null)
            addProperty("allow_display_correct", fields["allow_display_correct"] == "1")
            addProperty("_schoolbook_id", fields["homeworks_attributes[$i][schoolbook_id]"]?.toLong() ?: textbook?.get("schoolbook_id")?.asLong ?: 0)
          })
        }
        for (studentId in studentIds) {
          data.insert("workathoners", JsonObject().apply { add("workathon_id", workathon.get("id")); addProperty("student_id", studentId) })
        }
        created.add(homework.workathonJson(workathon))
      }
      server.json(created)
    }
  }

  fun teacherships(teacher: JsonObject): List<JsonObject> = data.where("teacherships", "teacher_id", teacher.get("id").asLong)


  private fun stageText(stage: String?): String = when (stage) {
    "prepare" -> "预习"
    "classroom" -> "课堂"
    "exam" -> "考试"
    else -> "课后"
  }

  private fun parseTime(text: String): String? = try {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    val out = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.CHINA)
    out.format(format.parse(text))
  } catch (e: Exception) {
    null
  }
}
