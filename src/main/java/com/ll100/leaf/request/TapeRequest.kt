/*
 * Sends a student's answers for one answer sheet of a test paper as a multipart PATCH, parsed into
 * a HomeworkRecord. Each answer's fields are prefixed with i_ and its question input id, so one
 * request carries many answers side by side.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.HomeworkRecord
import okhttp3.Request
import java.io.File

class TapeRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {
    fun setUserInputs(userInputs: List<AnswerRecord>) {
        for (userInput in userInputs) {
            // For question input id 7 the keys are i_7[answer_text] and i_7[spent_time].
            addField("i_${userInput.questionInputId}[answer_text]", userInput.answerText)
            addIntField("i_${userInput.questionInputId}[spent_time]", userInput.spentTime)
            // The match rate and audio are sent only when a local audio path exists; that path is
            // opened as a File and uploaded with the filename i_ plus the id.
            userInput.localAudioUrl?.let {
                addDoubleField("i_${userInput.questionInputId}[answer_match_rate]", userInput.answerMatchRate?.toDouble())
                addFilePart("i_${userInput.questionInputId}[answer_audio]", "i_${userInput.questionInputId}", File(it))
            }
            userInput.attachments?.let { images ->
                if (images.isNotEmpty()) {
                    for (image in images) {
                        addFilePart("i_${userInput.questionInputId}[attachments_attributes][][file]", "i_${userInput.questionInputId}", File(image.fileUrl))
                    }
                }
            }
        }
    }

    fun setAnswerSheetId(value: Long) {
        interpolations["answer_sheet"] = value
    }

    fun setTestPaperId(value: Long) {
        interpolations["test_paper"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/tape"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
