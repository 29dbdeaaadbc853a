/*
 * Offers two share targets in a list dialog and sends a webpage message through the WeChat SDK
 * object held by the app. The tapped index picks the scene, and share stops with an alert when
 * WeChat is not installed.
 */
package com.ll100.leaf.dialog

import android.app.AlertDialog
import com.ll100.leaf.base.AppActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

/**
 * Lets the teacher share a homework showcase page to a WeChat chat or to the moments timeline.
 * The shared card links to url, titled with the class and courseware, and tells when the homework
 * was published.
 */
class ShareDialog(val activity: AppActivity, val url: String, val coursewareName: String, val clazzName: String, val publishedAt: String) {

    fun show() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("分享到")
        // Index 0, the first item, is the chat with friends; any other index goes to the timeline.
        builder.setItems(arrayOf("微信好友", "微信朋友圈")) { _, which ->
            share(if (which == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline)
        }
        builder.setNegativeButton("取消", null)
        activity.showBuilderDialog(builder)
    }

    private fun share(scene: Int) {
        val api = activity.mainApp.wxApi
        if (!api.isWXAppInstalled) {
            activity.alertDialog("尚未安装微信, 无法分享")
            return
        }
        val message = WXMediaMessage(WXWebpageObject().apply { webpageUrl = url })
        // The title is the class name, then a space, then the courseware name.
        message.title = "$clazzName $coursewareName"
        message.description = "布置时间: $publishedAt"
        val request = SendMessageToWX.Req()
        // The current millisecond time is appended so that successive requests carry different
        // transaction ids.
        request.transaction = "webpage" + System.currentTimeMillis()
        request.message = message
        request.scene = scene
        api.sendReq(request)
    }
}
