/*
 * Binds each UserInputState to a row in an upload list. The row title shows the resolved item's
 * question input id and answer text. The status line shows a label for the uploading, pending or
 * uploaded state, and any other status gets the failure label. The divider is hidden on the row
 * whose item is the last entry in the adapter's data.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import android.widget.TextView
import com.ll100.bang_talk.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TestableUploadAdapter(uploadInputItems: List<UserInputState>) : BaseQuickAdapter<UserInputState, BaseViewHolder>(R.layout.item_testable_upload_recycle, uploadInputItems) {
    override fun convert(holder: BaseViewHolder, uploadInputItem: UserInputState) {
        val view = holder.itemView
        val testableUploadProgressText = view.findViewById<TextView>(R.id.testable_upload_state)!!
        val testableUploadTitleText = view.findViewById<TextView>(R.id.testable_upload_question)!!

        // The title and status come from the resolved item, not from uploadInputItem itself.
        val item = uploadInputItem.resolve()

        testableUploadTitleText.text = "${item.questionInputId} - ${item.userInput.answerText}"

        when (item.status) {
            UserInputState.UploadStatus.uploading -> testableUploadProgressText.text = "提交中"
            UserInputState.UploadStatus.pending -> testableUploadProgressText.text = "未提交"
            UserInputState.UploadStatus.uploaded -> testableUploadProgressText.text = "已提交"
            else -> testableUploadProgressText.text = "提交失败"
        }

        val testableUploadDividerView = view.findViewById<View>(R.id.divider_view)!!
        // The check uses identity, so only the exact object at the end of the data list hides its
        // divider.
        if (uploadInputItem === getData().last()) {
            testableUploadDividerView.visibility = View.GONE
        }

    }
}
