/*
 * Binds notice summaries into rows of a BaseQuickAdapter list, where the library calls convert
 * once for each shown item with its row holder. Each row shows the bracketed category, the title
 * colored by read state and the publish date, and passes the tapped notice to the intentToDetail
 * callback supplied by the owner.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import com.ll100.bang_talk.R
import com.ll100.leaf.model.NoticeSummary
import com.ll100.leaf.utils.DateFormatUtils

internal class NoticeAdapter(notices: List<NoticeSummary>, private val context: Context, val intentToDetail : (notice: NoticeSummary) -> Unit) : BaseQuickAdapter<NoticeSummary, BaseViewHolder>(R.layout.broadcast_recycle_item, notices) {

    override fun convert(holder: BaseViewHolder, notice: NoticeSummary) {
        val itemView = holder.itemView
        val categoryTexView = itemView.findViewById<TextView>(R.id.broadcast_item_category_text)!!
        val titleTextView = itemView.findViewById<TextView>(R.id.broadcast_item_title)!!
        val publishedOnTextView = itemView.findViewById<TextView>(R.id.broadcast_item_published_on)!!
        val dividerView = itemView.findViewById<View>(R.id.divider_view)!!

        // The category is wrapped in square brackets, so a category text of X shows as "[X]".
        categoryTexView.text = "[${notice.noticeHead.categoryText}]"
        titleTextView.text = notice.noticeHead.title
        publishedOnTextView.text = DateFormatUtils.instance.formatDate(notice.noticeHead.publishedAt, DateFormatUtils.instance.datePattern)
        // Unread notices get a black title and read ones the gray date color; both branches set a
        // color so a reused row never keeps the previous one.
        if (!notice.readed) {
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
        } else {
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
        }
        // The listener is replaced on each bind, so a recycled row reports the notice it now
        // shows.
        itemView.setOnClickListener {
            intentToDetail(notice)
        }

        // The last notice has no divider below it
        if (notice == data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}
