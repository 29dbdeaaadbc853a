/*
 * Holds one pronunciation score, its word scores, and the timing of the recording and the
 * original.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class PronunciationRecord : BaseModel() {
    var score: String? = null
    var details: List<WordScore>? = null

    var originPosition: String? = null
    var recordTime: Double? = null
    var originTime: Double? = null

    var recordDuration: Double? = null
    var originDuration: Double? = null
}
