/*
 * Turns a student's answers into form fields and file parts, posts them to the submit endpoint of
 * one answer sheet on one test paper, and reads back a HomeworkRecord. The test paper and answer
 * sheet ids are stored under keys that match the endpoint's two placeholders. Both setters and
 * setSubmitPath therefore belong before buildRequest.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.Schoolbook
import okhttp3.Request
import java.io.File

class AnswerSheetSubmitRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {
    fun addAnswerInputs(answerInputs: List<AnswerRecord>) {
        for (item in answerInputs) {
            // Each field name starts with i_ and the question input id, so two records sharing an
            // id produce fields with identical names.
            addField("i_${item.questionInputId}[answer_text]", item.answerText)
            // The match rate and audio file are sent only when a local audio path exists;
            // attachments are checked on their own, whether or not there is audio.
            if (item.localAudioUrl != null) {
                addDoubleField("i_${item.questionInputId}[answer_match_rate]", item.answerMatchRate?.toDouble())
                val file = File(item.localAudioUrl)
                addFilePart("i_${item.questionInputId}[answer_audio]", "i_${item.questionInputId}", file)
            }
            if (item.attachments.isNotEmpty()) {
                for (attachment in item.attachments) {
                    val file = File(attachment.fileUrl)
                    addFilePart("i_${item.questionInputId}[attachments_attributes][][file]", "i_${item.questionInputId}", file)
                }
            }
        }
    }

    /**
     * A null schoolbook adds no schoolbook_id field.
     */
    fun setSchoolbook(schoolbook: Schoolbook?) {
        if (schoolbook != null) {
            addLongField("schoolbook_id", schoolbook.id)
        }
    }

    fun setSpentTime(spentTime: Long) {
        addLongField("spent_time", spentTime)
    }

    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }

    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }

    fun setSubmitPath() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/submit"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
