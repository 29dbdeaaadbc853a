/*
 * Builds a POST that uploads a recorded reading of a speakable text and parses the reply as a
 * PaperRecording. The body combines an audio file part, indexed attributes for each pronunciation
 * entry, and the total spent time. The text id fills the endpoint placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request
import java.io.File

class SpeakableRecordCreateRequest : ParsedRequest<PaperRecording>(), ClazzRequestable {

	fun setAudio(m4aFile: File) {
		addFilePart("audio", "tmp_repeat_text_entries", m4aFile)
	}

	fun setEntries(speakableEntries: List<PronunciationRecord>) {
		// The index groups each entry's attributes, so the second entry's score is sent as
		// "entries_attributes[1][score]".
		for ((i, entry) in speakableEntries.withIndex()) {
			addField("entries_attributes[${i}][origin_position]", entry.originPosition)
			addDoubleField("entries_attributes[${i}][origin_time]", entry.originTime)
			addDoubleField("entries_attributes[${i}][origin_duration]", entry.originDuration)
			addDoubleField("entries_attributes[${i}][record_time]", entry.recordTime)
			addDoubleField("entries_attributes[${i}][record_duration]", entry.recordDuration)
			addField("entries_attributes[${i}][score]", entry.score)

			// Each entry's details must be non-null, because the !! throws a NullPointerException
			// and stops adding fields partway through.
			for (detail in entry.details!!) {
				// The empty [] adds a new detail on each pass, so word and score stay paired only
				// by the order they are added.
				addField("entries_attributes[${i}][details][][word]", detail.word)
				addDoubleField("entries_attributes[${i}][details][][score]", detail.doubleScore)
			}
		}
	}

	fun setSpentTime(spentTime: Int) {
		addIntField("spent_time", spentTime)
	}

	fun setSpeakableTextId(speakableTextId: Long) {
		interpolations.put("speakable_text_id", speakableTextId)
	}

	fun prepare() {
		setEndpoint("/v3/teachers/speakable_texts/{speakable_text_id}/records")
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

}
