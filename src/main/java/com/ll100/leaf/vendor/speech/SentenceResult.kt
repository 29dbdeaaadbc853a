/*
 * Holds one sentence's word results, which PcmScoreResult.generate reads.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model2.Mappable
import java.io.Serializable

class SentenceResult : Serializable, Mappable {
    var details     = mutableListOf<WordResult>()
}
