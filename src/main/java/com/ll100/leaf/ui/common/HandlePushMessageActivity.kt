/*
 * Handles a tapped push message: it reads the JSON string in the data extra, hands the Uri parsed
 * from its url to the application's notification helper, and finishes without showing any screen.
 */
package com.ll100.leaf.ui.common

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ll100.leaf.MainApplication
import org.json.JSONObject

class HandlePushMessageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or malformed "data" extra, or one without a url, ends the activity early.
        val pushMsg = intent.getStringExtra("data")
        val url = pushMsg?.let { runCatching { JSONObject(it).getString("url") }.getOrNull() }
        if (url == null) {
            finish()
            return
        }
        val dispatcher = (application as MainApplication).notificationHelper
        val uri = Uri.parse(url)
        dispatcher.dispatch(uri)

        // Finishing after dispatch leaves this activity off the back stack.
        finish()
    }
}
