package com.ll100.leaf.model2

import com.ll100.leaf.model.GradeOption

class Grade2(var name: String, var code: String): BaseModel() {
    companion object GradeCompanion {
        /**
         * Holds the same labels, in the same order, as options, from 一年级 to 高三.
         */
        val gradeList = listOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级", "高一", "高二", "高三")

        /**
         * Each entry passes the "gradeNN" string as name and the label as code, in constructor
         * order. The index plus one equals NN.
         */
        val options: List<Grade2> = listOf(
                Grade2("grade01", "一年级"),
                Grade2("grade02", "二年级"),
                Grade2("grade03", "三年级"),
                Grade2("grade04", "四年级"),
                Grade2("grade05", "五年级"),
                Grade2("grade06", "六年级"),
                Grade2("grade07", "七年级"),
                Grade2("grade08", "八年级"),
                Grade2("grade09", "九年级"),
                Grade2("grade10", "高一"),
                Grade2("grade11", "高二"),
                Grade2("grade12", "高三")
        )

        /**
         * The default must be one of the codes above.
         */
        fun defaultGradeCode(): String {
            return "grade07"
        }
    }

    var number: Int = 0

    /**
     * Hands code and name to GradeOption in that order.
     */
    fun toV3(): GradeOption {
        return GradeOption(this.code, this.name)
    }
}
