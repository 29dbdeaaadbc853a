/*
 * Manages topics as channels on the current AVInstallation and saves the installation after every
 * change, so the record always holds the channel list; initialize configures the SDK and registers
 * the installation.
 */
package com.ll100.small_coin

import android.content.Context

import com.avos.avoscloud.AVInstallation
import com.avos.avoscloud.AVOSCloud
import com.avos.avoscloud.PushService
import com.ll100.bang_talk.R

class LeanCloudPushProvider(private val context: Context, private val appId: String, private val appKey: String): PushProvider {
    override val code = "leancloud"

    override fun syncTopics(topics: List<String>) {
        // A null channel list is treated as no subscriptions, so every wanted topic gets
        // subscribed.
        val subscribedTopics = getChannels()?.toMutableList() ?: mutableListOf()

        for (staleTopic in subscribedTopics - topics) {
            PushService.unsubscribe(context, staleTopic)
        }
        for (topic in topics - subscribedTopics) {
            PushService.subscribe(context, topic, null)
        }

        // Saving in the background pushes the changed channel list to the installation record
        // without blocking the caller.
        AVInstallation.getCurrentInstallation().saveInBackground()
    }

    override fun clearTopics() {
        getChannels()?.iterator()?.forEach { unsubscribeChannel ->
            PushService.unsubscribe(context, unsubscribeChannel)
        }

        AVInstallation.getCurrentInstallation().saveInBackground()
    }

    /**
     * Returns null when the installation has no "channels" list; each element is turned into a
     * string.
     */
    fun getChannels(): List<String>? {
        return AVInstallation.getCurrentInstallation().getList("channels")?.map { it.toString() }
    }

    override fun initialize() {
        // The default channel id and keys are set before the installation is first saved.
        PushService.setDefaultChannelId(context, "default")
        AVOSCloud.initialize(context, appId, appKey)
        AVInstallation.getCurrentInstallation().saveInBackground()
        PushService.setNotificationIcon(R.drawable.ic_notification)
    }
}
