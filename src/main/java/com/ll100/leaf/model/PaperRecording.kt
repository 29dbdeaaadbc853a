/*
 * Extends a paper result with audio links, event properties, course and paper ids, and
 * pronunciation records.
 */
package com.ll100.leaf.model

class PaperRecording : PaperResult(), HasEventProps {
    var audioUrl: String? = null
    var rawAudioUrl: String? = null
    override var eventProps: Map<String, Any> = HashMap()

    var coursewareId = 0L
    var homeworkPaperId = 0L
    var homeworkPaper: HomeworkPaper? = null
    var entries: List<PronunciationRecord> = ArrayList()

    /**
     * With both URLs null, calling toString on the null value yields the text "null", not an empty
     * string.
     */
    fun audioUrl(): String {
        return audioUrl ?: rawAudioUrl.toString()
    }
}
