package com.ll100.leaf.ui.common

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ll100.leaf.MainApplication
import org.json.JSONObject

class HandlePushMessageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // JSONObject throws on a missing or malformed "data" extra, so the early return covers
        // neither case.
        val pushMsg = intent.getStringExtra("data")
        val url = JSONObject(pushMsg).getString("url") ?: return
        val dispatcher = (application as MainApplication).notificationHelper
        val uri = Uri.parse(url)
        dispatcher.dispatch(uri)

        // Finishes right after dispatch, so the activity shows no screen of its own.
        finish()
    }
}
