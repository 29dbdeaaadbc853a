/*
 * Contract each push backend implements: an identifying code, topic syncing and clearing, and
 * initialization.
 */
package com.ll100.small_coin

interface PushProvider {
    val code: String
    fun syncTopics(topics: List<String>)
    fun clearTopics()
    fun initialize()
}
