/*
 * Builds a multipart POST that revises a student's answer sheet. The homework id and answer-sheet
 * id fill path placeholders, and each answer becomes form fields and file parts keyed by its
 * question input id.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkRecord
import java.io.File
import okhttp3.Request

class ReviseAnswerSheetRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {

  fun setAnswerSheet(answerSheet: HomeworkRecord) {
    interpolations["answer_sheet"] = answerSheet.id
  }

  fun setHomework(homework: Courseware) {
    interpolations["homework"] = homework.id
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      post(buildRequestBody())
      return build()
    }
  }

  fun useRevisePath() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/revise"
  }


  /**
   * For an answer with questionInputId 7, the text goes to i_7[answer_text]. A match rate in
   * i_7[answer_match_rate] and a file part in i_7[answer_audio] are added only when a local audio
   * path exists. Each attachment then adds another i_7[attachments_attributes][][file] part, and
   * the same base name i_7 is passed alongside it.
   */
  fun addAnswerInputs(answerInputs: List<AnswerRecord>) {
    answerInputs?.forEach {
      addField("i_${it.questionInputId}[answer_text]", it.answerText)
      if (it.localAudioUrl != null) {
        addDoubleField("i_${it.questionInputId}[answer_match_rate]", it.answerMatchRate?.toDouble())
        addFilePart("i_${it.questionInputId}[answer_audio]", "i_${it.questionInputId}", File(it.localAudioUrl!!))
      }
      if (!it.attachments.isEmpty()) {
        it.attachments.forEach { attachment ->
          addFilePart("i_${it.questionInputId}[attachments_attributes][][file]", "i_${it.questionInputId}", File(attachment.fileUrl))
        }
      }
    }
  }

}
