package com.ll100.leaf.model2

import com.ll100.leaf.model.GradeOption

class Grade2(var name: String, var code: String): BaseModel() {
    companion object GradeCompanion {
        /**
         * Holds the same labels, in the same order, as options, from 一年级 to 高三.
         */
        val gradeList = listOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级", "高一", "高二", "高三")

        /**
         * Each entry passes the label as name and the "gradeNN" string as code, in constructor
         * order. The index plus one equals NN.
         */
        val options: List<Grade2> = listOf(
                Grade2("一年级", "grade01"),
                Grade2("二年级", "grade02"),
                Grade2("三年级", "grade03"),
                Grade2("四年级", "grade04"),
                Grade2("五年级", "grade05"),
                Grade2("六年级", "grade06"),
                Grade2("七年级", "grade07"),
                Grade2("八年级", "grade08"),
                Grade2("九年级", "grade09"),
                Grade2("高一", "grade10"),
                Grade2("高二", "grade11"),
                Grade2("高三", "grade12")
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
