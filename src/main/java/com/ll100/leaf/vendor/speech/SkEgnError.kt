/*
 * Wraps an engine JSON result string as an Exception. Each method reparses the string, and a parse
 * failure or a missing key falls back: errorId gives 0, isError gives false, and toString gives a
 * generic message.
 */
package com.ll100.leaf.vendor.speech

import org.json.JSONObject

class SkEgnError(private val json: String) : Exception() {
    fun errorId(): Int {
        return try {
            val jsonObject = JSONObject(json)
            jsonObject.getInt("errId")
        } catch (e: Exception) {
            0
        }
    }

    fun isError(): Boolean {
        try {
            val jsonObject = JSONObject(json)
            val error = jsonObject.getString("error")
            // getString and getInt throw when a key is missing, so a result without "error" or
            // "errId" lands in the catch and counts as no error.
            val errorId = jsonObject.getInt("errId")

            // Only a result with both an "error" text and a nonzero "errId" counts as an error.
            if (error == null || errorId == 0) {
                return false
            }

            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun toString(): String {
        try {
            val jsonObject = JSONObject(json)
            val error = jsonObject.getString("error")
            val errorId = jsonObject.getInt("errId")

            // Formats the error code and the error text together into one message.
            return "错误代码: ${errorId}, 错误描述: $error"
        } catch (e: Exception) {
            return "未知错误"
        }
    }
}
