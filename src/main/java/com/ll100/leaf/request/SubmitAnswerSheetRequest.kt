/*
 * Builds a multipart POST that submits a student's answer sheet. The homework id and answer-sheet
 * id fill path placeholders, spent_time is sent as a long field, and each answer adds fields and
 * files keyed by its question input id.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.HomeworkRecord
import java.io.File
import okhttp3.Request

class SubmitAnswerSheetRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {

  fun setAnswerSheet(answerSheet: Long) {
    interpolations["answer_sheet"] = answerSheet
  }

  fun setHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      post(buildRequestBody())
      return build()
    }
  }

  fun useSubmitPath() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/submit"
  }

  fun setSpentTime(spentTime: Long) {
    addLongField("spent_time", spentTime)
  }

  /**
   * For an answer with questionInputId 7, the text goes to i_7[answer_text]. The match rate and
   * the audio file part are added only when localAudioUrl is set, and each attachment adds another
   * i_7[attachments_attributes][][file] part. An answer with no audio and no attachments sends
   * only its text.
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
