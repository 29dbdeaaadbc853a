/*
 * Shows a page with a QR-code image fetched from a fixed remote URL through Glide, under a white
 * theme color and an empty title.
 */
package com.ll100.leaf.ui.account

import android.os.Bundle
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LeafActivity as BaseActivity

import viewbinding.bindView

class TeachBindActivity : BaseActivity() {
    val wechatImage: ImageView by bindView(R.id.wechat_image)

    override fun initContentView() {
        super.initContentView()

        // The layout has to be set before wechatImage is read below, since that view comes from
        // this layout.
        setContentView(R.layout.activity_teach_bind)

        val url = "https://open.weixin.qq.com/qr/code?username=WECHAT_ACCOUNT_ID"

        Glide.with(this).load(url).into(wechatImage)
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)

        setThemeColor(ContextCompat.getColor(this, R.color.white))
        setPageTitle("")
    }
}
