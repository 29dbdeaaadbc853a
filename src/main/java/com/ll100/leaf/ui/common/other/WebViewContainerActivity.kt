/*
 * Loads the page whose address arrives in the required "url" intent extra into a JS bridge web
 * view, under a content-detail toolbar title.
 */
package com.ll100.leaf.ui.common.other

import android.os.Bundle
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import viewbinding.bindView

@Version(R.layout.activity_web_view_container)
class WebViewContainerActivity : AccountActivity() {

    val webView: JsBridgeView by bindView(R.id.web_view_container)

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)

        setToolbarTitle("内容详情")

        val url = intent.getStringExtra("url")
        webView.loadUrlAsync(url!!).subscribe()
    }
}
