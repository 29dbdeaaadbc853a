/*
 * Lists WeChat authentications with their name and creation date, one row each, with a divider
 * under every row except the last.
 */
package com.ll100.leaf.ui.common.account

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.NamedEntry
import com.ll100.leaf.utils.DateFormatUtils

class WechatAuthenticationAdapter(wechatAuthentications: List<NamedEntry>) :
        BaseQuickAdapter<NamedEntry, BaseViewHolder>(R.layout.item_wechat_recycle, wechatAuthentications) {

    override fun convert(holder: BaseViewHolder, wechatAuthentication: NamedEntry) {
        // A null name falls back to a fixed placeholder label.
        holder.itemView.findViewById<TextView>(R.id.wechat_name)!!
                .text = wechatAuthentication.name ?: "\u672a\u77e5"
        // The date is formatted with the shared DateFormatUtils instance and its default pattern.
        holder.itemView.findViewById<TextView>(R.id.wechat_creat_at)!!.text =
                DateFormatUtils.instance.formatDate(wechatAuthentication.createdAt,
                        DateFormatUtils.instance.datePattern)

        val dividerView = holder.itemView.findViewById<View>(R.id.divider_view)!!
        // The check is by identity (===), so only the exact last object in data hides its divider,
        // even if an equal entry appears elsewhere.
        if (wechatAuthentication === data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}
