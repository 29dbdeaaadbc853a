/*
 * Shows textbooks in a RecyclerView. onCreateViewHolder inflates study_more_recycle_item and wraps
 * it in a holder that looks up the name, cover, description and divider views once;
 * onBindViewHolder then fills them for the textbook at that position. The cover is loaded by Glide
 * from coverUrl, and a row tap hands its textbook to onClickItem. The count and each bound item
 * come from the textbooks list passed in, held by reference.
 */
package com.ll100.leaf.ui.student_taught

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

class MoreTextbookAdapter (
    private val context: Context,
    private val textbooks: MutableList<Textbook>,
    val onClickItem: (item: Textbook) -> Unit
) : RecyclerView.Adapter<MoreTextbookAdapter.MoreTextbookViewHolder>() {
    /**
     * The four views are found once per inflated row and reused on every rebind; the !! fails at
     * creation if the layout lacks any of these ids.
     */
    inner class MoreTextbookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView
        val coverImageView: ImageView
        val descriptionTextView: TextView
        val dividerView: View

        init {
            nameTextView = itemView.findViewById(R.id.study_more_test_name)!!
            coverImageView = itemView.findViewById(R.id.study_more_textbook_image)!!
            descriptionTextView = itemView.findViewById(R.id.study_more_test_description)!!
            dividerView = itemView.findViewById(R.id.divider_view)!!
        }
    }

    override fun onBindViewHolder(holder: MoreTextbookViewHolder, position: Int) {
        val textbook = textbooks[position]
        holder.nameTextView.text = textbook.name
        Glide.with(context).load(textbook.coverUrl).into(holder.coverImageView)
        holder.descriptionTextView.text = textbook.description
        // The listener captures this bind's textbook and is replaced on each rebind, so a recycled
        // row always reports the item it currently shows.
        holder.itemView.setOnClickListener { onClickItem(textbook) }

        // The match uses equals, so any textbook equal to the last one also hides its divider; the
        // list is never empty here because a bind needs a position below textbooks.size.
        if (textbooks.last() == textbook) {
            holder.dividerView.visibility = View.GONE
        } else {
            holder.dividerView.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreTextbookViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies its layout params.
        val view = inflater.inflate(R.layout.study_more_recycle_item, parent, false);
        return MoreTextbookViewHolder(view)
    }

    override fun getItemCount(): Int {
        return textbooks.size
    }
}
