/*
 * Turns an incoming push broadcast into a system notification. onReceive parses a JSON payload
 * from the intent extras and picks a case by its event field. It then passes the alert text to
 * notifyWithLink, which builds an Intent for LaunchActivity and adds a notice URI when a notice id
 * is given. postNotification wraps that Intent in a PendingIntent and posts it.
 */
package com.ll100.leaf

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.crashlytics.android.Crashlytics
import com.damnhandy.uri.template.UriTemplate
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.LaunchActivity

import org.json.JSONObject

class NormalPushReceiver : BroadcastReceiver() {

    /**
     * Any failure here, such as absent extras, a payload that is not JSON or a missing key, is
     * caught below and only logged, so a bad push shows nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val data = intent.extras!!.getString("com.avos.avoscloud.Data")
            val json = JSONObject(data)
            val content = json.getString("alert")
            val event = json.getString("event")

            val mainApplication = context.applicationContext as MainApplication
            val students = NotificationManagerCompat.from(mainApplication)

            // Nothing is posted when the user has turned notifications off for the app, and events
            // other than the two below are ignored too.
            if (students.areNotificationsEnabled()) {
                if (event == "workathon_created") {
                    notifyWithLink(context, content, null)
                } else if (event == "notice_published") {
                    val noticeId = json.getString("notice_id")
                    notifyWithLink(context, content, noticeId)
                }
            }
        } catch (exception: Exception) {
            // log error
            Crashlytics.logException(exception)
        }

    }

    private fun notifyWithLink(context: Context, content: String, noticeId: String?) {
        val activeActivity = Intent(context, LaunchActivity::class.java)
        if (noticeId != null) {
            // Form-style query expansion turns id 42 into "://notice/open/?id=42",
            // percent-encoding the value where needed.
            val data = UriTemplate.fromTemplate("://notice/open/{?id}").expand(hashMapOf<String, Any>("id" to noticeId))
            activeActivity.data = Uri.parse(data)
        }

        postNotification(content, context, activeActivity)
    }

    private fun postNotification(content: String, context: Context, intent: Intent) {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mBuilder = NotificationCompat.Builder(context, "default")
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        mBuilder.setContentIntent(pendingIntent)
        mBuilder.setSmallIcon(R.drawable.ic_notification)
        mBuilder.setWhen(System.currentTimeMillis())
        mBuilder.setAutoCancel(true)
        mBuilder.setContentTitle("")
        mBuilder.setContentText(content)

        val notification = mBuilder.build()
        // The fixed id 0 means each new notification replaces one still shown from an earlier
        // push.
        mNotificationManager.notify(0, notification)
    }
}
