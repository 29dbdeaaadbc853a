/*
 * Lists the block kinds and maps their JSON names back to the enum values.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class BlockType: EnumFallbackDeserializer<BlockType> {
    heading,
    question,
    suite,
    text;

    /**
     * Only the four exact lowercase names match, so any other string gives null rather than an
     * exception.
     */
    override fun deserialize(jsonEnum: String): BlockType? {
        return when (jsonEnum) {
            "question" -> question
            "text" -> text
            "suite" -> suite
            "heading" -> heading
            else -> null
        }
    }
}
