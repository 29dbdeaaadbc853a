/*
 * Fills each subscription row of a BaseQuickAdapter list with the subscription name and its expiry
 * date, formatted with the Chinese date pattern of DateFormatUtils. The list is passed to the base
 * class as its data, and the library calls convert once for each shown item.
 */
package com.ll100.leaf.ui.student_me

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import com.ll100.bang_talk.R
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.utils.DateFormatUtils

internal class SubscriptionAdapter(subscriptions: List<Subscription>) : BaseQuickAdapter<Subscription, BaseViewHolder>(R.layout.item_member_info, subscriptions) {

    override fun convert(holder: BaseViewHolder, subscription: Subscription) {
        val itemView = holder.itemView
        val subjectText = itemView.findViewById<TextView>(R.id.subject_text)!!
        val dateText = itemView.findViewById<TextView>(R.id.member_date_text)!!

        subjectText.text = subscription.name
        dateText.text = DateFormatUtils.instance.formatDate(subscription.expiredOn, DateFormatUtils.instance.chineseDatePattern)
    }
}
