/*
 * Extends Courseware2 with a total score string, a question count and partition summaries.
 */
package com.ll100.leaf.model

class Paper : Courseware2() {
  lateinit var totalScore: String
  val questionsCount: Int = 0
  var partitions: MutableList<PaperSummary> = mutableListOf()
}
