/*
 * Formats dates, durations and scores as display strings, using Chinese-locale patterns. Each
 * helper is independent and holds no state.
 */
package com.ll100.leaf.utils

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.apache.commons.math3.fraction.BigFraction

object DateFormatUtils {
    val instance = this

    val dateTimeMinutePattern: String
        get() = "yyyy-MM-dd HH:mm"

    val chineseDatePattern: String
        get() = "yyyy年MM月dd日"

    val datePattern: String
        get() = "yyyy-MM-dd"

    fun formatDate(date: Date, pattern: String): String {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // callers or threads.
        val df = SimpleDateFormat(pattern, Locale.CHINA)
        return df.format(date)
    }

    /**
     * Builds its formatter the same way formatDate does, so both return identical output for the
     * same arguments.
     */
    fun formatDateLocalized(date: Date, pattern: String): String {
        val df = SimpleDateFormat(pattern, Locale.CHINA)
        return df.format(date)
    }

    /**
     * Integer division splits off whole minutes and the remainder is padded to two digits, so 125
     * gives minutes 2 and remainder 5, which prints "2:05".
     */
    fun formatMinutesSeconds(seconds: Long): String {
        val minutes = seconds / 60
        return String.format("%d:%02d", minutes, seconds - minutes * 60)
    }

    fun formatScore(score: BigFraction): String {
        val pattern = "#.#"
        val decimalFormat = DecimalFormat(pattern)
        // The fraction is first floored to four decimals, then "#.#" rounds to at most one decimal
        // and drops a trailing zero: 17/3 becomes 5.6666 and prints "5.7", while 5 prints "5".
        return decimalFormat.format(score.bigDecimalValue(4, BigDecimal.ROUND_FLOOR))
    }

    /**
     * Splits seconds the same way as formatMinutesSeconds, so 65 seconds gives "1 分 05 秒".
     */
    fun formatChineseDuration(seconds: Long): String {
        val minutes = seconds / 60
        return String.format("%d 分 %02d 秒", minutes, seconds - minutes * 60)
    }
}
