/*
 * Header for a textbook listing. It inflates study_text_book_header into itself, then fills the
 * cover, name, description, total count and published count on demand. finishedCountText is looked
 * up once at construction, while the other views are looked up on each call with !!, which throws
 * if the layout lacks the id.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Textbook

class StudyTextBookHeader (context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    var finishedCountText: TextView
    init {
        LayoutInflater.from(context).inflate(R.layout.study_text_book_header, this)
        // Cached here because the count may be refreshed repeatedly.
        finishedCountText = findViewById(R.id.study_text_book_finished_count)!!
    }

    fun showTotalCount(total: Int) {
        findViewById<TextView>(R.id.study_text_book_total_count)!!.text = "总课件数: " + total.toString()
    }

    fun showPublishedCount(count: Int) {
        // Writes the published count into finishedCountText.
        finishedCountText.text = "已布置数: " + count.toString()
    }

    fun bindTextbook(textbook: Textbook) {
        val headerImage: ImageView = findViewById(R.id.study_textbook_image)!!
        val textBookName: TextView = findViewById(R.id.study_text_book_name)!!
        val textBookDescription: TextView = findViewById(R.id.study_text_book_description)!!
        // Glide loads the cover URL asynchronously into the image view, bound to this view's
        // context.
        Glide.with(context).load(textbook.coverUrl).into(headerImage)
        textBookName.text = textbook.name
        textBookDescription.text = textbook.description
    }
}
