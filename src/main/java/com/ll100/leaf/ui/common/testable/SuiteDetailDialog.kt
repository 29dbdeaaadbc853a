/*
 * Dialog that shows a suite's formatted content inside its content area, rendered through a
 * ContentLayout, with a button that cancels it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.ContentNode
import viewbinding.bindView

class SuiteDetailDialog(context: Context) : androidx.appcompat.app.AppCompatDialog(context) {
    val cancelButton: Button by bindView(R.id.dialog_preview_view_cancel)
    val contentLayout: LinearLayout by bindView(R.id.dialog_preview_view_content)

    /**
     * Needs the layout set in onCreate, since both views are bound to ids in it.
     */
    fun renderContent(formattedContent: List<ContentNode>, startTime: Long) {
        contentLayout.removeAllViews()
        // Posting defers rendering until contentLayout has been measured, so ViewStyle gets its
        // real width rather than 0.
        contentLayout.post {
            val contentView = ContentLayout(context)
            val viewStyle = ViewStyle(17F, contentLayout.measuredWidth, startTime, ContextCompat.getColor(context, R.color.testable_text_color))
            contentView.renderContent(formattedContent, viewStyle)
            contentLayout.addView(contentView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_suite_detail)
        cancelButton.setOnClickListener { cancel() }
    }
}
