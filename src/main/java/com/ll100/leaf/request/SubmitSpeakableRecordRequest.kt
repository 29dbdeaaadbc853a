/*
 * Builds a multipart POST that uploads one recording of a speakable text. It carries an audio file
 * part, a spent_time field and, for each entry, indexed position, timing, score and word-detail
 * fields, and parses the reply as PaperRecording. The text id fills the {speakable_text_id}
 * placeholder in the path set by useRecordsPath.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import java.io.File
import okhttp3.Request

class SubmitSpeakableRecordRequest : ParsedRequest<PaperRecording>(), ClazzRequestable {

  fun setSpeakableTextId(speakableTextId: Long) {
    interpolations["speakable_text_id"] = speakableTextId
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      post(buildRequestBody())
      return build()
    }
  }

  fun useRecordsPath() {
    endpoint = "/v3/students/speakable_texts/{speakable_text_id}/records"
  }

  fun addM4aFile(m4aFile: File) {
    addFilePart("audio", "tmp_repeat_text_entries", m4aFile)
  }

  fun setSpentTime(spentTime: Int) {
    addIntField("spent_time", spentTime)
  }

  fun addSpeakableEntries(speakableEntries: List<PronunciationRecord>) {
    // Entries are numbered by their list position. The second entry sends
    // entries_attributes[1][origin_time] and the rest of its fields, and each word in its details
    // adds an entries_attributes[1][details][][word] and [score] pair.
    speakableEntries.forEachIndexed { index, speakableEntry ->
      addField("entries_attributes[${index}][origin_position]", speakableEntry.originPosition)
      addDoubleField("entries_attributes[${index}][origin_time]", speakableEntry.originTime)
      addDoubleField("entries_attributes[${index}][origin_duration]", speakableEntry.originDuration)
      addDoubleField("entries_attributes[${index}][record_time]", speakableEntry.recordTime)
      addDoubleField("entries_attributes[${index}][record_duration]", speakableEntry.recordDuration)
      addField("entries_attributes[${index}][score]", speakableEntry.score)

      // Every entry must have non-null details, because the !! throws NullPointerException
      // otherwise.
      speakableEntry.details!!.forEach { wordScore ->
        addField("entries_attributes[${index}][details][][word]", wordScore.word)
        addDoubleField("entries_attributes[${index}][details][][score]", wordScore.doubleScore)
      }
    }
  }
}
