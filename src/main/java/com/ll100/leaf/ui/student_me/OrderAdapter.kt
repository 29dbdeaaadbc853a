/*
 * Lists bundle orders in a RecyclerView, one row per BundleOrder. onCreateViewHolder inflates a
 * subscription-item row and OrderViewHolder looks up its six views once; onBindViewHolder then
 * fills date, bundle name, quantity, remark and status for the order at that position. Each view
 * is set or cleared on every bind, so a recycled row carries no text from an earlier order.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.BundleOrder
import com.ll100.leaf.utils.DateFormatUtils

internal class OrderAdapter(private val orders: List<BundleOrder>, private val context: Context) :
        RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.member_subscriptions_item, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orders[position]
        // createdAt is forced non-null here, so an order without a creation time throws when its
        // row is bound.
        holder.createdAtText.text = DateFormatUtils.instance.formatDate(order.createdAt!!, DateFormatUtils.instance.datePattern)
        holder.commodityNameText.text = order.bundleName
        // The price area of this row layout is hidden for every order.
        holder.priceLayout.visibility = View.GONE
        // Quantity is shown with a leading "x ", so a quantity of 3 shows as "x 3".
        holder.quantityText.text = "x ${order.quantity}"
        // The remark view is made visible only when a remark exists. Otherwise it is hidden.
        if (order.remark != null) {
            holder.remarkText.visibility = View.VISIBLE
            holder.remarkText.text = order.remark
        } else {
            holder.remarkText.visibility = View.GONE
            holder.remarkText.text = null
        }
        // Only the "paid" and "finished" states show a status label, in gray. Any other state shows
        // none.
        if (order.state == "paid") {
            holder.statusText.text = "已付款"
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
        } else if (order.state == "finished") {
            holder.statusText.text = "已完成"
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
        } else {
            // Clearing the text keeps a recycled row from showing an earlier label; the text color
            // is left as it was.
            holder.statusText.text = null
        }
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    inner class OrderViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commodityNameText: TextView = itemView.findViewById(R.id.member_subscription_commodity_name)!!
        val createdAtText: TextView = itemView.findViewById(R.id.member_subscription_created_at)!!
        val remarkText: TextView = itemView.findViewById(R.id.member_subscription_remark)!!
        val statusText: TextView = itemView.findViewById(R.id.member_subscription_status)!!
        val quantityText: TextView = itemView.findViewById(R.id.member_subscription_commodity_quantity)!!
        val priceLayout: LinearLayout = itemView.findViewById(R.id.price_layout)!!

    }
}
