/*
 * Collects per-word scores from a recording's sentence results, averages them into one score, and
 * copies both onto a PronunciationRecord. generate must run before fillTo or stagingMessage, since
 * both read the list and score it builds.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.WordScore
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.utils.ListAggregator
import java.io.File
import java.io.Serializable
import java.math.BigDecimal

class PcmScoreResult : Serializable, Mappable {
    var speakableDetails = ArrayList<WordScore>()
    var score = 0.0

    var tmpPcmFile: File? = null
    var sentences = ArrayList<SentenceResult>()

    /**
     * The score is stored on the record as text, so 0.0 becomes "0.0".
     */
    fun fillTo(entry: PronunciationRecord) {
        entry.details = speakableDetails
        entry.score = score.toString()
    }

    /**
     * Flattens every word of every sentence, in order, into speakableDetails, scaling each raw
     * overall score by the given precision. With no words the score stays 0.0 rather than
     * averaging an empty list.
     */
    fun generate(precision: BigDecimal) {
        for (sentence in sentences) {
            for (detail in sentence.details) {
                val oWordScore = WordScore()
                oWordScore.word = detail.word
                oWordScore.score = detail.getOverall(precision)
                speakableDetails.add(oWordScore)
            }
        }

        if (speakableDetails.isEmpty()) {
            score = 0.0
        } else {
            this.score = ListAggregator.averageOf(speakableDetails) { it.doubleScore!! }
        }
    }

    fun stagingMessage(): String {
        val sb = StringBuffer()
        for (item in speakableDetails) {
            sb.append("单词: ${item.word}, 引擎原分数: ${item.score}\n")
        }
        return sb.toString()
    }
}
