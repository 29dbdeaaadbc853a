/*
 * Pairs a word with its score, which is kept as text.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class WordScore : BaseModel() {
    lateinit var word: String
    lateinit var score: String

    /**
     * Parses the score on each read; text that is not a number throws instead of yielding null.
     */
    val doubleScore: Double?
        get() = score.toDouble()
}
