/*
 * Uploads a speaking recording for a homework as a multipart POST, pairing the raw audio file with
 * per-entry timing and score fields, and parses the reply as a PaperRecording. The homework id
 * fills the {homework} placeholder, and setRawAudio, setEntries and setSpentTime each add their
 * own parts.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import okhttp3.Request
import java.io.File

class SpeakableRecordRequest : ParsedRequest<PaperRecording>(), ClazzRequestable {
    fun setRawAudio(value: File) {
        // The file goes under the field raw_audio with the fixed filename tmp_repeat_text_entries.
        addFilePart("raw_audio", "tmp_repeat_text_entries", value)
    }

    fun setEntries(value: List<PronunciationRecord>) {
        // Index i ties one entry's origin and record times, durations and score together; the
        // second entry writes entries_attributes[1][...].
        for ((i, entry) in value.withIndex()) {
            addField("entries_attributes[$i][origin_position]", entry.originPosition)
            addDoubleField("entries_attributes[$i][origin_time]", entry.originTime)
            addDoubleField("entries_attributes[$i][origin_duration]", entry.originDuration)
            addDoubleField("entries_attributes[$i][record_time]", entry.recordTime)
            addDoubleField("entries_attributes[$i][record_duration]", entry.recordDuration)
            addField("entries_attributes[$i][score]", entry.score)
            // details must not be null, or the !! operator throws NullPointerException. Each word
            // and score is appended under an empty [], so the details arrive as an ordered array
            // of word-score pairs.
            for (detail in entry.details!!) {
                addField("entries_attributes[$i][details][][word]", detail.word)
                addDoubleField("entries_attributes[$i][details][][score]", detail.doubleScore)
            }
        }
    }

    fun setSpentTime(value: Int) {
        addIntField("spent_time", value)
    }

    fun setHomeworkId(value: Long) {
        interpolations["homework"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/students/homeworks/{homework}/speakable_records"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
