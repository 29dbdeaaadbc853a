/*
 * Turns exam answers into indexed form arrays and posts them to the submit endpoint of one exam,
 * reading back an ExamSet. setExam stores the exam's id under the {exam} key, and setSubmitPath
 * supplies the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.ExamSet
import okhttp3.Request
import java.io.File

class ExamSubmitRequest : ParsedRequest<ExamSet>(), ClazzRequestable {
    fun addAnswerInputs(answerInputs: List<AnswerRecord>) {
        // Fields are keyed by list position, so the first record becomes answer_inputs[0][...] and
        // the second answer_inputs[1][...]. The question input id is sent as a separate field.
        for ((index, item) in answerInputs.withIndex()) {
            addField("answer_inputs[$index][question_input_id]", item.questionInputId.toString())
            addField("answer_inputs[$index][answer_text]", item.answerText.toString())
            // As with answer sheets, the match rate and audio go only with a local audio path, and
            // attachments are checked separately.
            if (item.localAudioUrl != null) {
                addField("answer_inputs[$index][answer_match_rate]", item.answerMatchRate.toString())
                val file = File(item.localAudioUrl)
                // The file part name still uses i_ plus the question input id, while the field
                // name uses the index.
                addFilePart("answer_inputs[$index][answer_audio]", "i_${item.questionInputId}", file)
            }
            if (!item.attachments.isNullOrEmpty()) {
                for (attachment in item.attachments) {
                    val file = File(attachment.fileUrl)
                    addFilePart("answer_inputs[$index][attachments_attributes][][file]", "i_${item.questionInputId}", file)
                }
            }
        }
    }

    fun setExam(examInfo: ExamSet) {
        interpolations["exam"] = examInfo.id
    }

    fun setSubmitPath() {
        endpoint = "/v3/students/exams/{exam}/submit"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
