/*
 * A centred text view with a fixed notice and 10 dp of padding on every side, converted to pixels
 * with Anko's dip; the text is set in init, so no caller has to set it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import org.jetbrains.anko.dip

/**
 * Notice on an answer sheet that is still being graded; the screens hide it once the sheet is
 * processed.
 */
class AnswerSheetStatusView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

  init {
    gravity = Gravity.CENTER
    setPadding(context.dip(10), context.dip(10), context.dip(10), context.dip(10))
    text = "试卷正在批改中, 请下拉刷新查看结果"
  }
}
