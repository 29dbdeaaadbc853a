/*
 * Collects validation errors per field in errors, and the full sentence for each in errorMessages;
 * add fills both, and clear empties both.
 */
package com.ll100.leaf.model2

import java.util.ArrayList
import java.util.HashMap

class ErrorCollector : BaseModel() {
    // 字段名 => 错误信息
    var errors = HashMap<String, ArrayList<String>>()

    // 概况的错误信息
    var errorMessages: MutableList<String> = ArrayList()
    // 字段名 => 显示名称
    var names = HashMap<String, String>()

    fun add(name: String, message: String, fullMessage: String) {
        errors[name] = errors[name] ?: ArrayList()
        errors[name]?.add(message)
        errorMessages.add(fullMessage)
    }

    /**
     * Leaves names untouched, so display labels stay set for the next round.
     */
    fun clear() {
        errors.clear()
        errorMessages.clear()
    }

    /**
     * Throws NoSuchElementException if nothing was added, so check isNotEmpty first.
     */
    fun firstErrorMessage(): String {
        return errorMessages.first()
    }

    // 只取第一个字段的错误信息
    fun fullMessage(excludes: List<String>): List<String> {
        var items: MutableList<String> = ArrayList()
        // Takes only the first field, in HashMap order, that is not excluded, and puts its display
        // name (or nothing) in front of each message.
        for (error in errors) {
            if (excludes.contains(error.key)) {
                continue
            }

            items = ArrayList(error.value.count())
            for (e in error.value) {
                items.add((names[error.key] ?: "") + e)
            }
            break
        }

        return items
    }

    fun hasError(name: String): Boolean {
        // False both for fields never added and for empty lists.
        return !errors[name].isNullOrEmpty()
    }

    fun isNotEmpty(): Boolean {
        return errorMessages.isNotEmpty()
    }
}
