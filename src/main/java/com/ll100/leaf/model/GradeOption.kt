/*
 * Fixed catalogue of twelve school grades, each pairing a code from grade01 to grade12 with its
 * display name.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class GradeOption(var code: String, var name: String) : BaseModel() {

	companion object {

		/**
		 * Holds the same names as options, in the same order, so entry i here matches
		 * options[i].name.
		 */
		val gradeList: List<String> = listOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级", "高一", "高二", "高三")

		val options: List<GradeOption> = listOf(
			GradeOption("grade01", "一年级"),
			GradeOption("grade02", "二年级"),
			GradeOption("grade03", "三年级"),
			GradeOption("grade04", "四年级"),
			GradeOption("grade05", "五年级"),
			GradeOption("grade06", "六年级"),
			GradeOption("grade07", "七年级"),
			GradeOption("grade08", "八年级"),
			GradeOption("grade09", "九年级"),
			GradeOption("grade10", "高一"),
			GradeOption("grade11", "高二"),
			GradeOption("grade12", "高三")
		)

	}

}
