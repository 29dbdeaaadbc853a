/*
 * Binds announcements into list rows. Each row shows the publisher name in brackets, the title and
 * the formatted publish date, and a tap passes that announcement to the intentToDetail callback.
 * The title is light gray once the notice is expired and black otherwise. The row divider is
 * hidden only on the row whose notice equals the last item of the adapter's current data.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.model.Announcement

class BroadcastNoticeAdapter(notices: List<Announcement>, context: Context, val intentToDetail: (Announcement) -> Unit) :
    BaseQuickAdapter<Announcement, BaseViewHolder>(R.layout.broadcast_recycle_item, notices) {

    private val context: Context

    init {
        this.context = context
    }

    override fun convert(holder: BaseViewHolder, notice: Announcement) {
        val publisherNameTexView = holder.itemView.findViewById<TextView>(R.id.broadcast_item_category_text)!!
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.broadcast_item_title)!!
        val publishedAtTextView = holder.itemView.findViewById<TextView>(R.id.broadcast_item_published_on)!!
        val dividerView = holder.itemView.findViewById<View>(R.id.divider_view)!!

        publisherNameTexView.text = "[" + notice.publisherName + "]"
        titleTextView.text = notice.title

        // Both branches set a color because row views are recycled, so a reused row would
        // otherwise keep the color from its earlier notice.
        if (notice.isExpired) {
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
        } else {
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
        }

        publishedAtTextView.text = DateFormatUtils.instance.formatDate(notice.publishedAt, DateFormatUtils.instance.datePattern)

        holder.itemView.setOnClickListener {
            intentToDetail(notice)
        }


        val notices: List<Announcement> = data

        // The last notice has no divider below it
        if (notice == notices.last()) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
