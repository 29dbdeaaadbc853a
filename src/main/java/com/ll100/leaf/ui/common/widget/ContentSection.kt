/*
 * Inflates a section layout into itself and lets callers set its title and replace its single
 * content view.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_talk.R

class ContentSection(context: Context) : LinearLayout(context) {

    init {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.view_content_section, this)
    }

    val titleTextView: TextView
        get() = findViewById<TextView>(R.id.title_text)!!

    val contentLayout: LinearLayout
        get() = findViewById<LinearLayout>(R.id.content_layout)!!

    fun setSectionContent(title: String, content: LinearLayout) {
        titleTextView.text = title
        // Clears earlier content so each call leaves exactly one child; the passed layout must not
        // already have a parent, or addView throws.
        contentLayout.removeAllViews()
        contentLayout.addView(content)
    }
}
