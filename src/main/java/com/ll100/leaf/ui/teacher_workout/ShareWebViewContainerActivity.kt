/*
 * Hosts a web page in a bridge-enabled web view and offers a share action for it. The URL and
 * three sharing labels come from the launching intent once the session is ready. The share button
 * passes the same four values to ShareDialog, so they must be filled in before the menu action can
 * fire.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.dialog.ShareDialog
import com.ll100.leaf.ui.common.widget.JsBridgeView
import viewbinding.bindView

@Version(R.layout.activity_share_web)
class ShareWebViewContainerActivity : AccountActivity() {

    /**
     * These are lateinit and are set only in onSessionReady, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var url: String
    lateinit var coursewareName: String
    lateinit var clazzName: String
    lateinit var publishedAt: String

    val webView: JsBridgeView by bindView(R.id.web_view)

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // The status bar and toolbar are both set to white so the top of the screen matches the
        // page background.
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        toolbar!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        // Each `!!` throws if the launching intent omits that extra, so callers must supply url,
        // coursewareName, clazzName and publishedAt.
        url = intent.getStringExtra("url")!!
        coursewareName = intent.getStringExtra("coursewareName")!!
        clazzName = intent.getStringExtra("clazzName")!!
        publishedAt = intent.getStringExtra("publishedAt")!!

        // Subscribing starts the asynchronous load; the result itself is not used.
        webView.loadUrlAsync(url).subscribe()

        setMenuAction("分享", View.OnClickListener {
            ShareDialog(this, url, coursewareName, clazzName, publishedAt).show()
        })
    }
}
