/*
 * A header view for a textbook that shows its cover, name, description, total count and one more
 * count. The placed and finished counts share a single text view, so whichever of those two
 * methods runs last decides what is shown.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Textbook

class StudyTextBookHeader(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

  /**
   * Looked up once in init after inflation and reused by both count methods.
   */
  var finishedCountText: TextView

  init {
    LayoutInflater.from(context).inflate(R.layout.study_text_book_header, this)
    finishedCountText = findViewById(R.id.study_text_book_finished_count)
  }

  fun bindTextbook(textbook: Textbook) {
    // These views are looked up again on every call rather than cached.
    val textBookNameView: TextView = findViewById(R.id.study_text_book_name)
    val textBookDescView: TextView = findViewById(R.id.study_text_book_description)
    val textBookImageView = findViewById<ImageView>(R.id.study_textbook_image)

    // Glide loads the cover URL asynchronously into the image view, bound to this view's context.
    Glide.with(context).load(textbook.coverUrl).into(textBookImageView)
    textBookNameView.text = textbook.name
    textBookDescView.text = textbook.description
  }

  fun showTotalCount(count: Int) {
    val totalCountText: TextView = findViewById(R.id.study_text_book_total_count)
    totalCountText.text = "总课件数: $count"
  }

  fun showPlacedCount(count: Int) {
    finishedCountText.text = "已布置数: $count"
  }

  fun showFinishedCount(count: Int) {
    finishedCountText.text = "已完成数: $count"
  }
}
