/*
 * Shows a list of textbooks, one row per entry, each with its name, a Glide-loaded cover, its
 * description and a divider. Binding ties each row's click to the textbook at that position, so
 * the callback receives the bound item. The divider is hidden on the row whose textbook equals the
 * list's last element.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Textbook

class MoreTextbookAdapter(private val context: Context, private val moreTextBooks: List<Textbook>, val onClickItem: (textbook: Textbook) -> Unit):
    RecyclerView.Adapter<MoreTextbookAdapter.MoreTextbookViewHolder>() {
    inner class MoreTextbookViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Each lookup uses !!, so inflating a layout that lacks one of these ids fails as soon as
         * the holder is built, not later during binding.
         */
        val nameTextView = itemView.findViewById<TextView>(R.id.study_more_test_name)!!
        val coverImageView = itemView.findViewById<ImageView>(R.id.study_more_textbook_image)!!
        val descriptionTextView = itemView.findViewById<TextView>(R.id.study_more_test_description)!!
        val dividerView = itemView.findViewById<View>(R.id.divider_view)!!
    }

    override fun onBindViewHolder(holder: MoreTextbookViewHolder, position: Int) {
        val textbook = moreTextBooks[position]
        holder.nameTextView.text = textbook.name
        Glide.with(context).load(textbook.coverUrl).into(holder.coverImageView)
        holder.descriptionTextView.text = textbook.description
        holder.itemView.setOnClickListener { onClickItem(textbook) }

        // The check uses equals, so any row holding a textbook equal to the last one also loses
        // its divider. last() is never reached on an empty list, because getItemCount is then zero
        // and nothing is bound.
        if (moreTextBooks.last() == textbook) {
            holder.dividerView.visibility =  View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreTextbookViewHolder {
        return MoreTextbookViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.study_more_recycle_item, parent, false))
    }

    override fun getItemCount()  = moreTextBooks.size
}
