/*
 * Turns a broadcast carrying AVOS JSON data into a system notification: onReceive reads the data,
 * takes its "alert" text for display and attaches the full JSON to a handle_message activity
 * intent that runs when the notification is tapped.
 */
package com.ll100.small_coin

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import com.ll100.bang_talk.R

import org.json.JSONObject

class NormalPushReceiver: BroadcastReceiver() {
    private fun showNotification(content: String, context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationCompat.Builder(context, "default").apply {
            // FLAG_ONE_SHOT makes the pending intent usable only once.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            // Tapping the notification opens the message.
            setContentIntent(pendingIntent)

            setSmallIcon(R.drawable.ic_notification)
            setWhen(System.currentTimeMillis())
            setAutoCancel(true)

            setContentTitle("示例应用")
            setContentText(content)

            // Notification id 0 is shared, so each new message replaces the previous notification.
            manager.notify(0, build())
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Both non-null assertions throw when the extras or the data key are missing; the
            // catch below then drops the message without a notification.
            val data: String = intent.extras!!.getString("com.avos.avoscloud.Data")!!
            val json = JSONObject(data)
            // A missing "alert" key throws JSONException, which is also swallowed.
            val alert = json.getString("alert")

            val messageIntent = Intent("handle_message")
            messageIntent.addCategory("android.intent.category.DEFAULT")
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The full raw JSON is passed to the activity, not just the alert text.
            messageIntent.putExtra("data", data)

            showNotification(alert, context, messageIntent)
        } catch (e: Exception) {
            // ignore it
        }
    }
}
