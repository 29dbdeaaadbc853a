/*
 * Builds a POST that submits a finished answer sheet and parses the result as a HomeworkRecord.
 * Each answer becomes a group of body fields and file parts keyed by its question input id,
 * together with spent time and an optional schoolbook. The test paper and answer sheet ids fill
 * the endpoint placeholders.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request
import java.io.File

class TestPaperAnswerSheetSubmitRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {
	fun setAnswerInputs(answerInputs: List<AnswerRecord>) {
		// Keys are prefixed with the input id, so input 42 sends "i_42[answer_text]".
		for (answerInput in answerInputs) {
			addField("i_${answerInput.questionInputId}[answer_text]", answerInput.answerText)
			// The match rate and the audio file are added only when a local audio path exists, and
			// then always together.
			if (answerInput.localAudioUrl != null) {
				addDoubleField("i_${answerInput.questionInputId}[answer_match_rate]", answerInput.answerMatchRate?.toDouble())
				addFilePart("i_${answerInput.questionInputId}[answer_audio]", "i_${answerInput.questionInputId}", File(answerInput.localAudioUrl!!))
			}
			if (answerInput.attachments.isNotEmpty()) {
				for (attachment in answerInput.attachments) {
					// Each attachment appends one file part under the same [] key, and its fileUrl
					// must be non-null because of the !!.
					addFilePart("i_${answerInput.questionInputId}[attachments_attributes][][file]", "i_${answerInput.questionInputId}", File(attachment.fileUrl!!))
				}
			}
		}
	}

	fun setSchoolbook(schoolbook: Schoolbook?) {
		// A null schoolbook leaves out schoolbook_id entirely.
		if (schoolbook != null) {
			addLongField("schoolbook_id", schoolbook.id)
		}
	}

	fun setSpentTime(spentTime: Long) {
		addLongField("spent_time", spentTime)
	}

	fun setAnswerSheet(answerSheet: Long) {
		interpolations.put("answer_sheet", answerSheet)
	}

	fun setTestPaper(testPaper: Long) {
		interpolations.put("test_paper", testPaper)
	}

	fun prepare() {
		setEndpoint("/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/submit")
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
