/*
 * Builds a vertical list of answer options for a question's first input, one OptionView per
 * option, and keeps them in a map keyed by option value. The view whose value equals the saved
 * answer gets markUnchosen. When the controller is not ready, each option gets a click handler.
 * The handler first checks for required attachments, then calls markChosen on every option and
 * passes the chosen value to that view's onUserInput. dispatchEvent forwards external events to
 * each child that is an OptionView.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout

class AnswerOptionsView(context: Context) : LinearLayout(context) {

  var itemViews: MutableMap<String, OptionView> = HashMap()

  init {
    orientation = VERTICAL
  }

  fun dispatchEvent(event: Testable) {
    for (i in 0 until childCount) {
      val itemView = getChildAt(i)

      if (itemView is OptionView) {
        itemView.onAnswerEvent(event)
      }
    }
  }

  fun setupOptions(props: QuestionProps) {
    val controller = props.controller
    val question = props.question

    // Only the first input is used, so a question with no inputs throws here.
    val input = question.inputs[0]

    // controller must be non-null, or the !! throws before any option is built.
    val userAnswer = controller!!.findAnswer(input.id)?.answerText

    for (option in question.options) {
      val itemView = OptionView(context)
      itemView.bind(option, props)

      // If two options share a value, the later view replaces the earlier one in the map, but both
      // views are still added.
      itemViews[option.value] = itemView

      if (option.value == userAnswer) {
        itemView.markUnchosen()
      }

      addView(itemView)

      // A ready controller leaves the options without click handlers.
      if (controller.isReady) {
        continue
      }

      itemView.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          val userAnswer = controller.findAnswer(input.id)
          val attachments = userAnswer?.attachments

          // A blocking, non-cancelable alert stops the selection while the question allows
          // attachments and none are uploaded yet.
          if (attachments.isNullOrEmpty() && question.maxAttachmentsCount > 0) {
            val dialog = AlertDialog.Builder(context)
            dialog.setCancelable(false)
            dialog.setMessage("请先上传附件")
            dialog.setPositiveButton("确定", NoOpDialogClickListener)
            dialog.show()
            return
          }

          itemViews.forEach{
            it.value.markChosen()
          }

          itemView.onUserInput?.invoke(input, option.value)
        }
      })
    }
  }
}
