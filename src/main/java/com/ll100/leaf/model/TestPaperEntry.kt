/*
 * Describes one block of a test paper, such as a heading, suite or question, with its ids, number,
 * score and content.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import com.ll100.leaf.model2.BlockType
import org.apache.commons.math3.fraction.BigFraction

class TestPaperEntry: BaseModel() {

    lateinit var type: BlockType
    var column: Int? = null
    var level: Int? = null

    var partitionId: Long? = null
    var suiteId: Long? = null
    var questionId: Long? = null
    var questionNo: String? = null
    var questionScore: BigFraction? = null

    var formattedContent: List<ContentNode> = ArrayList()

    /**
     * Only a heading at level 2 counts as primary; a heading at level 3, or with no level at all,
     * is secondary.
     */
    val isPrimaryHeading: Boolean
        get() = type == BlockType.heading && level == 2

    val isSecondaryHeading: Boolean
        get() = type == BlockType.heading && !isPrimaryHeading

    /**
     * These flags check only the type and ignore whether the matching id is set.
     */
    val isSuite: Boolean
        get() = type == BlockType.suite

    val isQuestion: Boolean
        get() = type == BlockType.question
}
