/*
 * Binds each FileReference in the list to a view_attachment_cell_item cell by loading its fileUrl
 * as an image with Glide into the cell's pic_iv view; the list given to the constructor is the
 * adapter's data.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.FileReference

class AttachmentAdapter(
    private val context: Context,
    attachments: List<FileReference>
) : BaseQuickAdapter<FileReference, BaseViewHolder>(R.layout.view_attachment_cell_item, attachments) {

    override fun convert(holder: BaseViewHolder, attachment: FileReference) {
        // The !! throws if the cell layout has no pic_iv view.
        val imageView = holder.itemView.findViewById<ImageView>(R.id.pic_iv)!!
        val fileUrl = attachment.fileUrl
        val options = RequestOptions().fitCenter().centerCrop()
        // The load is tied to the Context passed to the adapter, not to the holder's view.
        Glide.with(context).load(fileUrl).apply(options).into(imageView)
    }

}
