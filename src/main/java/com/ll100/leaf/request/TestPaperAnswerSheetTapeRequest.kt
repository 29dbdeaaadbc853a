/*
 * Builds a PATCH that saves answers to an answer sheet part-way through and parses the reply as a
 * HomeworkRecord. Each input sends its text, its own spent time, optional audio with its match
 * rate, and any attachments, all keyed by the question input id.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request
import java.io.File

class TestPaperAnswerSheetTapeRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {

	fun setUserInputs(userInputs: List<AnswerRecord>) {
		for (userInput in userInputs) {
			addField("i_${userInput.questionInputId}[answer_text]", userInput.answerText)
			// Unlike the submit request, spent time is sent per input here, for example
			// "i_42[spent_time]".
			addIntField("i_${userInput.questionInputId}[spent_time]", userInput.spentTime)
			if (userInput.localAudioUrl != null) {
				addDoubleField("i_${userInput.questionInputId}[answer_match_rate]", userInput.answerMatchRate?.toDouble())
				// localAudioUrl is checked for null just above, so the !! here only restates that
				// check.
				addFilePart("i_${userInput.questionInputId}[answer_audio]", "i_${userInput.questionInputId}", File(userInput.localAudioUrl!!))
			}
			if (userInput.attachments.isNotEmpty()) {
				for (fileReference in userInput.attachments) {
					// Every attachment needs a non-null fileUrl, or the !! throws before the
					// request is built.
					addFilePart("i_${userInput.questionInputId}[attachments_attributes][][file]", "i_${userInput.questionInputId}", File(fileReference.fileUrl!!))
				}
			}
		}
	}

	fun setAnswerSheet(answerSheet: Long) {
		interpolations.put("answer_sheet", answerSheet)
	}

	fun setTestPaper(testPaper: Long) {
		interpolations.put("test_paper", testPaper)
	}

	fun prepare() {
		setEndpoint("/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/tape")
	}

    override fun buildRequest(baseUrl: String): Request {
        // PATCH carries the same kind of body that the submit request POSTs.
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
