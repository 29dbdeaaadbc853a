/*
 * Shows a textbook's cover, name and description along with finished and total courseware counts.
 * The layout is inflated in the constructor, which also caches the finished-count view; the other
 * views are looked up again on each call, and each !! throws if the layout lacks that id.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Textbook

class StudyTextBookHeader : RelativeLayout {
    lateinit var finishedCountText: TextView

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.study_text_book_header, this)
        finishedCountText = findViewById<TextView>(R.id.study_text_book_finished_count)!!
    }

    /**
     * The caller supplies the number, so what counts as finished is decided outside this view.
     */
    fun setFinishedCount(finishedCount: Int) {
        finishedCountText.text = "已完成数: $finishedCount"
    }

    fun setTotalCount(totalCount: Int) {
        val totalCountView = findViewById<TextView>(R.id.study_text_book_total_count)!!
        totalCountView.text = "总课件数: $totalCount"
    }

    fun bindTextbook(textbook: Textbook) {
        val imageView = findViewById<ImageView>(R.id.study_textbook_image)!!
        // Glide loads the cover asynchronously into the image view, using this view's context.
        Glide.with(context).load(textbook.coverUrl).into(imageView)

        val nameTextView = findViewById<TextView>(R.id.study_text_book_name)!!
        nameTextView.text = textbook.name

        val descriptionTextView = findViewById<TextView>(R.id.study_text_book_description)!!
        descriptionTextView.text = textbook.description
    }

}
