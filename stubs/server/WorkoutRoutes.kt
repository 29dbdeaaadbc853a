package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import server.LeafServer.Auth
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import javax.imageio.ImageIO

/**
 * A student's listening, reference and speaking homework: the coursewares (from coursewares.json,
 * by token and type), their media (a tone and a picture made here), and the records the app posts,
 * which finish the student's homework paper, so the homework list then shows it as done.
 */
class WorkoutRoutes(private val server: LeafServer) {
  private val data = server.data

  fun register() {
    courseware("/v3/students/listen_texts/{token}", "ListenText")
    courseware("/v3/students/references/{token}", "Reference")
    courseware("/v3/students/repeat_texts/{token}", "RepeatText")
    courseware("/v3/students/speech_texts/{token}", "SpeechText")
    courseware("/v3/teachers/repeat_texts/{token}", "RepeatText")
    courseware("/v3/teachers/speech_texts/{token}", "SpeechText")

    server.route("POST", "/v3/students/homeworks/{homework}/listen_text_records", Auth.USER) { call ->
      val paper = finish(call, "ListenText") ?: return@route server.error(404, "not_found")
      val record = keep("listen_text_records", call, paper).apply {
        addProperty("played_time", call.field("played_time")?.toDoubleOrNull() ?: 0.0)
        addProperty("finished", call.field("finished") == "1" || call.field("finished") == "true")
      }
      server.json(data.public(record), 201)
    }

    server.route("POST", "/v3/students/homeworks/{homework}/reference_records", Auth.USER) { call ->
      val paper = finish(call, "Reference") ?: return@route server.error(404, "not_found")
      val record = keep("reference_records", call, paper).apply { addProperty("finished", true) }
      server.json(data.public(record), 201)
    }

    server.route("POST", "/v3/students/homeworks/{homework}/speakable_records", Auth.USER) { call ->
      val homework = homeworkFor(call) ?: return@route server.error(404, "not_found")
      if (call.fields["raw_audio"] != "file") return@route server.invalid("raw_audio", "录音", "不能为空")
      val count = call.fields.keys.count { Regex("entries_attributes\\[\\d+]\\[origin_position]").matches(it) }
      val scores = (0 until count).map { call.field("entries_attributes[$it][score]")?.toDoubleOrNull() ?: 0.0 }
      val paper = finish(call, homework.get("courseware_type").asString, if (scores.isEmpty()) null else scores.average())!!
      val record = keep("speakable_records", call, paper)
      record.add("entries", JsonArray().apply {
        for (i in scores.indices) add(JsonObject().apply {
          addProperty("origin_position", call.field("entries_attributes[$i][origin_position]"))
          addProperty("score", call.field("entries_attributes[$i][score]"))
          add("details", JsonArray().apply {
            var j = 0
            while (call.field("entries_attributes[$i][details][$j][word]") != null) add(JsonObject().apply {
              addProperty("word", call.field("entries_attributes[$i][details][$j][word]"))
              addProperty("score", call.field("entries_attributes[$i][details][${j++}][score]"))
            })
          })
        })
      })
      record.addProperty("courseware_id", homework.get("courseware_id").asLong)
      record.add("accuracy", paper.get("accuracy"))
      record.add("score", paper.get("score"))
      record.add("created_at", paper.get("finished_at"))
      record.add("homework_paper", data.public(paper))
      server.json(data.public(record), 201)
    }

    server.route("GET", "/v3/students/homeworks/{homework}/speakable_records/submitted", Auth.USER) { call ->
      val homework = homeworkFor(call) ?: return@route server.error(404, "not_found")
      val paper = paperOf(call.user!!, homework) ?: return@route server.error(404, "not_found")
      val record = data.where("speakable_records", "homework_paper_id", paper.get("id").asLong).lastOrNull() ?: return@route server.error(404, "not_found")
      server.json(data.public(record).apply { add("homework_paper", data.public(paper)) })
    }

    server.route("GET", "/media/{token}.wav", Auth.NONE) { call ->
      val courseware = data.records("coursewares").firstOrNull { it.get("token").asString == call.param("token") }
        ?: return@route server.error(404, "not_found")
      MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(tone(courseware.get("_audio_seconds").asInt)))
    }

    server.route("GET", "/media/images/{name}.png", Auth.NONE) { _ ->
      MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(picture()))
    }
  }

  fun courseware(path: String, type: String) {
    server.route("GET", path, Auth.USER) { call ->
      val courseware = data.records("coursewares").firstOrNull { it.get("type").asString == type && it.get("token").asString == call.param("token") }
        ?: return@route server.error(404, "not_found")
      val body = data.public(courseware)
      val base = call.request.requestUrl!!.let { "${it.scheme()}://${it.host()}:${it.port()}" }
      if (courseware.has("_audio_seconds")) body.addProperty("media_url", "$base/media/${courseware.get("token").asString}.wav")
      body.addProperty("content_html", courseware.get("content_html").asString.replace("src=\"/media/", "src=\"$base/media/"))
      server.json(body)
    }
  }

  /**
   * The homework of the path, if it is one of the signed-in student's.
   */
  private fun homeworkFor(call: LeafServer.Call): JsonObject? {
    val homework = call.param("homework").toLongOrNull()?.let { data.find("homeworks", it) } ?: return null
    return if (workathonerFor(call.user!!, homework) != null) homework else null
  }

  private fun workathonerFor(student: JsonObject, homework: JsonObject): JsonObject? =
    data.where("workathoners", "workathon_id", homework.get("workathon_id").asLong)
      .firstOrNull { it.get("student_id").asLong == student.get("id").asLong }

  private fun paperOf(student: JsonObject, homework: JsonObject): JsonObject? {
    val workathoner = workathonerFor(student, homework) ?: return null
    return data.where("homework_papers", "workathoner_id", workathoner.get("id").asLong)
      .firstOrNull { it.get("homework_id").asLong == homework.get("id").asLong }
  }

  /**
   * The student's paper of the homework, made or updated as finished now, with the time the app
   * says was spent; null when the homework is not the student's or not of the type.
   */
  private fun finish(call: LeafServer.Call, type: String, score: Double? = null): JsonObject? {
    val homework = homeworkFor(call) ?: return null
    if (homework.get("courseware_type").asString != type) return null
    val workathoner = workathonerFor(call.user!!, homework)!!
    val paper = paperOf(call.user, homework)
      ?: data.insert("homework_papers", JsonObject().apply {
        addProperty("homework_id", homework.get("id").asLong)
        addProperty("workathoner_id", workathoner.get("id").asLong)
        addProperty("submission_count", 0)
        addProperty("revised", null as Boolean?)
        addProperty("confirmed_at", null as String?)
        addProperty("checked_at", null as String?)
        addProperty("overdue", false)
      })
    paper.addProperty("accuracy", if (score == null) "100" else score.toString())
    paper.addProperty("score", score?.toString())
    paper.addProperty("spent_time", call.field("spent_time")?.toLongOrNull() ?: 0)
    paper.addProperty("submission_count", paper.get("submission_count").asInt + 1)
    paper.addProperty("finished_at", OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString())
    return paper
  }

  private fun keep(collection: String, call: LeafServer.Call, paper: JsonObject): JsonObject =
    data.insert(collection, JsonObject().apply {
      addProperty("homework_paper_id", paper.get("id").asLong)
      addProperty("spent_time", call.field("spent_time")?.toLongOrNull() ?: 0)
    })

  /**
   * A 440 Hz tone of the given seconds: 16 kHz, 16-bit mono WAV.
   */
  fun tone(seconds: Int): ByteArray {
    val rate = 16000
    val samples = rate * seconds
    val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
    buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    buffer.put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) buffer.putShort((Math.sin(2 * Math.PI * 440 * i / rate) * 8000).toInt().toShort())
    return buffer.array()
  }

  private fun picture(): ByteArray {
    val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, if (y > 30) 0x8B5A2B else 0xDDEEFF)
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    return out.toByteArray()
  }
}
