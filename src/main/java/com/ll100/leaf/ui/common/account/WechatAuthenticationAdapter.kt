package com.ll100.leaf.ui.common.account

import android.view.View
import android.widget.TextView
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.bang_talk.R
import com.ll100.leaf.model.NamedEntry
import com.ll100.leaf.utils.DateFormatUtils

class WechatAuthenticationAdapter(wechatAuthentications: List<NamedEntry>) :
        c_2<NamedEntry, e_2>(R.layout.item_wechat_recycle, wechatAuthentications) {

    /**
     * A missing name falls back to a fixed placeholder text. The creation date uses the shared
     * pattern from DateFormatUtils.
     */
    override fun q(holder: e_2, wechatAuthentication: NamedEntry) {
        holder.itemView.findViewById<TextView>(R.id.wechat_name)
                .text = wechatAuthentication.name ?: "\u672a\u77e5"
        holder.itemView.findViewById<TextView>(R.id.wechat_creat_at).text =
                DateFormatUtils.instance.formatDate(wechatAuthentication.createdAt,
                        DateFormatUtils.instance.getDatePattern())

        val dividerView = holder.itemView.findViewById<View>(R.id.divider_view)
        // Reference identity is used here, so only the exact last object in the list hides its
        // divider. An equal copy elsewhere in the list does not.
        if (wechatAuthentication === w().last()) {
            dividerView.visibility = View.GONE
        }
    }
}
