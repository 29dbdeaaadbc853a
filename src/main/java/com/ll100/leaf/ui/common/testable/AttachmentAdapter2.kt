/*
 * Shows a question's attachment images in a RecyclerView grid, with one extra camera-icon slot at
 * the end while the attachment count is below the question's maximum. getItemCount decides whether
 * that slot exists, and onBindViewHolder fills each cell with either a local image or the camera
 * icon. A tap on any cell reports its position and the current item count to onItemClicked.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.FileReference

class AttachmentAdapter2(userBaseActivity: AccountActivity, private val props: QuestionProps, private val attachments: List<FileReference>, val onItemClicked: (Int, Int) -> Unit) : RecyclerView.Adapter<AttachmentAdapter2.PicViewHolder>() {
    val activity = userBaseActivity

    override fun onBindViewHolder(holder: PicViewHolder, position: Int) {
        var picView = holder.picView
        // Any position at or past the end of the list is the extra camera slot.
        if (position < attachments.size) {
            // fileUrl is treated as a local path and given the file scheme for Glide.
            val pic = "file://" + attachments[position].fileUrl
            if (!activity.isActivityDestroyed()) {
                activity.runOnUiThread {
                    Glide.with(activity).load(pic).apply(RequestOptions().fitCenter().centerCrop()).into(picView)
                }
            }
        } else {
            picView.setImageResource(R.drawable.ic_photo_camera)
        }
        picView.setOnClickListener {
            // Passing the count lets the listener tell the slot from an image: with 2 attachments
            // and a maximum of 3 the count is 3, so position 2 is the camera.
            onItemClicked.invoke(position, getItemCount())
        }
    }

    override fun getItemCount(): Int {
        // With a maximum of 3, two attachments give 3 items, and three attachments give 3 with no
        // camera slot.
        val count = if (attachments.size < props.question.maxAttachmentsCount) {
            attachments.size + 1
        } else {
            attachments.size
        }
        return count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PicViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_grid_item, parent, false)
        return PicViewHolder(view)
    }

    inner class PicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val picView: ImageView = itemView.findViewById(R.id.pic_iv)!!
    }
}
