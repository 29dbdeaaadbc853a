/*
 * Lists four exam kinds and turns a JSON string into one of them.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class ExamType : EnumFallbackDeserializer<ExamType> {
    ErrorbagRedoExam,
    ErrorbagStrengthenExam,
    RedoExam,
    StrengthenExam;

    /**
     * Any string other than the four exact, case-sensitive names gives null, so valueOf never
     * throws here.
     */
    override fun deserialize(jsonEnum: String): ExamType? {
        return when (jsonEnum) {
            "ErrorbagRedoExam", "ErrorbagStrengthenExam", "RedoExam", "StrengthenExam" -> valueOf(
                jsonEnum
            )
            else -> null
        }
    }
}
