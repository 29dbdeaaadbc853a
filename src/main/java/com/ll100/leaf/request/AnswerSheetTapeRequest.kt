/*
 * Builds a PATCH that uploads a student's answers for one answer sheet, including recorded audio
 * and photo attachments as file parts. Every key is prefixed with the record's question input id,
 * and the homework and answer_sheet ids match the placeholders in the tape path.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.HomeworkRecord
import okhttp3.Request
import java.io.File

/**
 * The reply is parsed as a HomeworkRecord.
 */
class AnswerSheetTapeRequest: ParsedRequest<HomeworkRecord>(), ClazzRequestable {
  /**
   * For questionInputId 7 the keys are i_7[answer_text], i_7[spent_time] and so on, so records
   * with the same id write the same keys.
   */
  fun addUserInputs(userInputs: List<AnswerRecord>) {
    userInputs.forEach { inputItem ->
      addField("i_${inputItem.questionInputId}[answer_text]", inputItem.answerText)
      addIntField("i_${inputItem.questionInputId}[spent_time]", inputItem.spentTime)
      // The match rate and the audio file are only added when a local audio path exists. A null
      // match rate is still passed through.
      inputItem.localAudioUrl?.let {
        addDoubleField("i_${inputItem.questionInputId}[answer_match_rate]", inputItem.answerMatchRate?.toDouble())
        File(it).let { file ->
          addFilePart("i_${inputItem.questionInputId}[answer_audio]", "i_${inputItem.questionInputId}", file)
        }
      }
      val attachments = inputItem.attachments
      // Each attachment adds a file under the same [] key, so two photos give two parts. A null or
      // empty list adds none.
      if (attachments != null && attachments.isNotEmpty()) {
        for (attachment in attachments) {
          val photo = File(attachment.fileUrl)
          addFilePart("i_${inputItem.questionInputId}[attachments_attributes][][file]", "i_${inputItem.questionInputId}", photo)
        }
      }
    }
  }

  fun setAnswerSheetId(answerSheetId: Long) {
    interpolations["answer_sheet"] = answerSheetId
  }

  fun setHomeworkId(homeworkId: Long) {
    interpolations["homework"] = homeworkId
  }

  fun setTapePath() {
    setEndpoint("/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/tape")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .patch(this.buildRequestBody())
      .build()
  }

}
