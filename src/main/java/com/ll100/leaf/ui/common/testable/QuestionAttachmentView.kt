/*
 * Shows a question's file attachments as a horizontal list. Tapping an item opens
 * ImageDistinctActivity with that attachment's fileUrl as an extra.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.FileReference
import viewbinding.bindView
import org.jetbrains.anko.intentFor

class QuestionAttachmentView(context: Context) : LinearLayout(context) {
    /**
     * Resolved from the layout that init inflates, so it is usable only after construction.
     */
    val attachmentsRecycleView by bindView<RecyclerView>(R.id.gridView)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_question_attachment_cell, this)
    }

    /**
     * Each call installs a new adapter and click listener. The click position indexes the same
     * list that was passed in.
     */
    fun setAttachments(attachments: List<FileReference>) {
        val adapter = AttachmentAdapter(context, attachments)
        attachmentsRecycleView.adapter = adapter
        attachmentsRecycleView.layoutManager = LinearLayoutManager(context, LinearLayout.HORIZONTAL, false)
        adapter.notifyDataSetChanged()
        adapter.setOnItemClickListener { _, _, position ->
            val attachment = attachments[position]
            context.startActivity(context.intentFor<ImageDistinctActivity>("fileUrl" to attachment.fileUrl))
        }
    }
}
