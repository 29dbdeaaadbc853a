/*
 * Turns scores into display text. gradeFor maps an accuracy either to a letter grade with an
 * optional plus or to a whole-and-fraction split, and formatScore renders that pair as superscript
 * or percent text for the same ScoreType. ratio and parseGradeLevel are standalone conversions.
 */
package com.ll100.leaf.utils

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import com.ll100.leaf.model.ScoreType
import java.math.BigDecimal
import java.util.regex.Pattern

object ScoreFormatter {
  val instance = this

  /**
   * Rounds half up to four decimal places, so 2 / 3 gives 0.6667; a total of zero yields 0 instead
   * of throwing.
   */
  fun ratio(score: BigDecimal, totalScore: BigDecimal): BigDecimal {
    if (totalScore.compareTo(BigDecimal.ZERO) == 0) {
      return BigDecimal.ZERO
    }
    return score.divide(totalScore, 4, BigDecimal.ROUND_HALF_UP)
  }

  /**
   * Shows the second part at half size and the % at a third of the size: ("87", ".50") renders as
   * 87.50%.
   */
  fun buildPercentText(value: Pair<String, String?>): SpannableStringBuilder {
    val label = SpannableStringBuilder(value.first)
    val percent = SpannableStringBuilder("%")
    percent.setSpan(RelativeSizeSpan(0.33f), 0, percent.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    if (value.second != null) {
      val word = SpannableStringBuilder(value.second ?: "")
      word.setSpan(RelativeSizeSpan(0.5f), 0, word.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

      return SpannableStringBuilder().append(label).append(word).append(percent)
    }

    return SpannableStringBuilder().append(label).append(percent)
  }

  /**
   * Splits the first run of digits from its decimal part: 87.50 gives ("87", ".50") and 87 gives
   * ("87", null).
   */
  fun splitAccuracy(accuracy: BigDecimal): Pair<String, String?> {
    val matcher = Pattern.compile("(\\d+)(\\.\\d+)?").matcher(accuracy.toString())
    if (matcher.find()) {
      return Pair(matcher.group(1), matcher.group(2))
    } else {
      return Pair(accuracy.toString(), null)
    }
  }

  /**
   * Each bound is exclusive and is compared by value, ignoring scale: 84.99 gives B+, 85 gives A,
   * and 60.00 gives C.
   */
  fun rankGrade(accuracy: BigDecimal): Pair<String, String?> {
    return if (accuracy < BigDecimal(0)) {
      Pair("E", null)
    } else if (accuracy < BigDecimal(60)) {
      Pair("D", null)
    } else if (accuracy < BigDecimal(70)) {
      Pair("C", null)
    } else if (accuracy < BigDecimal(80)) {
      Pair("B", null)
    } else if (accuracy < BigDecimal(85)) {
      Pair("B", "+")
    } else if (accuracy < BigDecimal(95)) {
      Pair("A", null)
    } else {
      Pair("A", "+")
    }
  }

  fun buildSuperscriptText(value: Pair<String, String?>): SpannableStringBuilder {
    val label = SpannableStringBuilder(value.first)
    if (value.second != null) {
      val superscript = SpannableStringBuilder(value.second ?: "")
      superscript.setSpan(SuperscriptSpan(), 0, superscript.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

      return SpannableStringBuilder().append(label).append(superscript)
    }

    return label
  }

  /**
   * Uses the same bounds as rankGrade up to 70, but 70 to below 85 is B and 85 upward is A, with
   * no plus grades.
   */
  fun shanghaiRankGrade(accuracy: BigDecimal): Pair<String, String?> {
    return if (accuracy < BigDecimal(0)) {
      Pair("E", null)
    } else if (accuracy < BigDecimal(60)) {
      Pair("D", null)
    } else if (accuracy < BigDecimal(70)) {
      Pair("C", null)
    } else if (accuracy < BigDecimal(85)) {
      Pair("B", null)
    } else {
      Pair("A", null)
    }
  }

  /**
   * Standards other than the two rank types fall back to the numeric split, which formatScore then
   * renders as a percentage.
   */
  fun gradeFor(accuracy: BigDecimal, standard: ScoreType): Pair<String, String?> {
    return when (standard) {
      ScoreType.rank -> rankGrade(accuracy)
      ScoreType.shanghai_rank -> shanghaiRankGrade(accuracy)
      else -> splitAccuracy(accuracy)
    }
  }

  /**
   * Strips "grade" and adds 6: grade3 gives 9 and null gives 13; a non-numeric remainder throws
   * NumberFormatException.
   */
  fun parseGradeLevel(s: String?): Int {
    return s?.replace("grade", "")?.toInt()?.plus(6) ?: 13
  }

  fun formatScore(standard: ScoreType, score: Pair<String, String?>): SpannableStringBuilder {
    return when (standard) {
      ScoreType.rank, ScoreType.shanghai_rank -> buildSuperscriptText(score)

      else -> buildPercentText(score)
    }
  }
}
