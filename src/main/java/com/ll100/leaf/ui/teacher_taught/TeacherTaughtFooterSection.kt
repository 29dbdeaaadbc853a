/*
 * Footer view that tells the teacher whether this work has already been assigned, writing one of
 * three messages into publishedInfoText depending on the homeworks passed in.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware as Homework
import viewbinding.bindView

class TeacherTaughtFooterSection: RelativeLayout {
  val publishedInfoText by bindView<TextView>(R.id.speakable_records_size_text)
  val startTestingTextView by bindView<TextView>(R.id.homework_redo_text)
  val publishButton by bindView<TextView>(R.id.homework_redo_button)
  val redoInfoLayout by bindView<LinearLayout>(R.id.info_layout)

  constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
    // Inflating into this makes the layout's views children of this view, which is where the
    // bindView fields look them up.
    LayoutInflater.from(context).inflate(R.layout.section_teacher_taught, this)
  }

  /**
   * Only checks for emptiness; partitions are ignored here.
   */
  fun updatePublishedInfo(homeworks: List<Homework>) {
    if (homeworks.isNotEmpty()) {
      publishedInfoText.setText("您已布置过该作业")
      return
    }
    publishedInfoText.setText("您尚未布置过该作业")
  }

  fun updatePartitionedInfo(homeworks: List<Homework>) {
    // A homework without a partition covers the whole paper
    if (homeworks.any { it.testPaperPartitionId == null }) {
      publishedInfoText.setText("您已布置过该作业")
      return
    }
    // Reached only when every homework has a partition. For example, partitions 3 and 5 give the
    // partly assigned message, and an empty list falls through to the not assigned one.
    if (homeworks.isNotEmpty()) {
      publishedInfoText.setText("您已部分布置过该作业")
      return
    }
    publishedInfoText.setText("您尚未布置过该作业")
  }
}
