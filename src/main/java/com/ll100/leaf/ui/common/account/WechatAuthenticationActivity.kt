/*
 * Shows the WeChat authentications passed in the starting intent, each a NamedEntry under the
 * WechatAuthentication alias, as a vertical list built with WechatAuthenticationAdapter.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.NamedEntry as WechatAuthentication
import viewbinding.bindView

@Version(R.layout.activity_wechat)
class WechatAuthenticationActivity : AccountActivity() {

    val recyclerView by bindView<RecyclerView>(R.id.wechat_authentication_list)

    private var wechatAuthentications = arrayListOf<WechatAuthentication>()

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("微信列表")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The intent must carry extras holding an ArrayList of entries under
        // wechatAuthentications; a missing bundle throws here, and a value of another type fails
        // the cast below.
        val extras = intent.extras!!
        @Suppress("UNCHECKED_CAST")
        wechatAuthentications = extras.getSerializable("wechatAuthentications") as ArrayList<WechatAuthentication>

        recyclerView.adapter = WechatAuthenticationAdapter(wechatAuthentications)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }
}
