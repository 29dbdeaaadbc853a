package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.ImageView
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.bumptech.glide.b_2
import com.bumptech.glide.p.h_2
import com.ll100.bang_talk.R
import com.ll100.leaf.model.FileReference

/**
 * Grid of attachment thumbnails loaded from each file's URL.
 */
class AttachmentAdapter(
    private val context: Context,
    attachments: List<FileReference>
) : c_2<FileReference, e_2>(R.layout.view_attachment_cell_item, attachments) {

    override fun q(holder: e_2, attachment: FileReference) {
        val imageView = holder.itemView.findViewById<ImageView>(R.id.pic_iv)
        val fileUrl = attachment.fileUrl
        val options = h_2().i().c()
        b_2.t(context).t(fileUrl).a(options).t0(imageView)
    }

}
