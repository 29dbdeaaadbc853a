/*
 * Lists candidate similar questions, each shown read-only with its correct answers filled in.
 * Tapping a row's icon lets the user add that question to the stored cart or swap it in for the
 * question being replaced. convert fills each row and opens a two-choice dialog. The choice
 * rewrites the stored list of selected cart question ids, posts two EventBus events and closes the
 * activity. renderQuestion waits until the row layout is measured, then builds the question view
 * and adds option or text-area views by question type.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.QuestionExplanation
import com.ll100.leaf.model2.Question
import com.ll100.leaf.model2.QuestionInterpretation
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.testable.AnswerInputManager
import com.ll100.leaf.ui.common.testable.AnswerOptionsView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.QuestionView
import org.greenrobot.eventbus.EventBus

/**
 * replacingQuestionId is read only when the user picks the replace choice; questionBoxes is the
 * same list given to the base adapter, so the row numbering matches it.
 */
internal class SimilarQuestionAdapter(private val questionBoxes: List<QuestionInterpretation>, val activity: CartSimilarActivity, val replacingQuestionId: Long) : BaseQuickAdapter<QuestionInterpretation, BaseViewHolder>(R.layout.similar_recycle_item, questionBoxes) {
    override fun convert(holder: BaseViewHolder, questionBox: QuestionInterpretation) {
        val itemView = holder.itemView
        val question2 = questionBox.question
        // indexOf returns the first equal element, so the label counts from one: the item at index
        // 2 shows 第3题. Equal items share a number, and a missing item would get -1, shown as 第0题.
        val position = questionBoxes.indexOf(questionBox)

        val amountTextView = itemView.findViewById<TextView>(R.id.cart_amount_text)!!
        amountTextView.text = "第" + (position + 1) + "题"

        val errorbagSelected = itemView.findViewById<ImageView>(R.id.errorbag_selected_icon)!!
        val contentLayout = itemView.findViewById<LinearLayout>(R.id.content_layout)!!

        renderQuestion(contentLayout, question2, questionBox.interpretation.questionDetails)

        errorbagSelected.setOnClickListener {
            val builder = AlertDialog.Builder(activity)
                    .setTitle("请选择操作")
                    .setItems(arrayOf("加入组题袋", "替换原题")) { _, i ->
                        var cart = activity.userSession.selectedCartQuestionIds.get()
                        // With no stored list yet, the edit starts from an empty list.
                        if (cart == null) { cart = ArrayList() }

                        // 0 adds the question to the cart, otherwise it replaces the original one
                        if (i == 0) {
                            // add appends without checking, so an id already in the list is stored
                            // again.
                            cart.add(question2.id)
                        } else {
                            // Removal is by value and drops only the first match. If the original
                            // id is absent, nothing is removed and the new id is still appended.
                            // The new id goes to the end, not to the old position.
                            cart.remove(replacingQuestionId)
                            cart.add(question2.id)
                        }
                        // The list is written back before the events are posted, so any handler
                        // that reads it sees the updated ids.
                        activity.userSession.selectedCartQuestionIds.pop()
                        activity.userSession.selectedCartQuestionIds.set(cart)
                        EventBus.getDefault().post(CartRefreshEvent())
                        EventBus.getDefault().post(CartQuestionChangedEvent())
                        // Either choice closes the picker.
                        activity.finish()
                    }

            builder.show()
        }
    }

    /**
     * Clears the row right away, but the rebuild runs only in the posted block.
     */
    fun renderQuestion(contentLayout: LinearLayout, question: Question, questionDetails: List<QuestionExplanation>) {
        contentLayout.removeAllViews()
        // Rendering needs the measured width of the layout
        contentLayout.post {
            val questionView = QuestionView(mContext, null)
            questionView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val answerInputManager = AnswerInputManager(mContext)
            answerInputManager.expanded = true
            answerInputManager.ready = true
            // Every question must have a matching explanation in questionDetails; otherwise the !!
            // throws inside the posted block.
            val interpretation = questionDetails.find { it.questionId == question.id }!!
            // expanded and ready are set before the inputs are given, and the correct inputs
            // become the displayed answers.
            answerInputManager.setAnswerInputs(interpretation.correctInputs.map { AnswerInput(it, true) })

            // The width comes from measuredWidth, which is why this code runs inside post.
            val questionProps = QuestionProps(17f, contentLayout.measuredWidth, question.toV3(), null, answerInputManager, question.id, ContextCompat.getColor(mContext, R.color.testable_text_color), false, false)
            questionView.renderContent(questionProps)

            contentLayout.addView(questionView)
            questionView.releaseChildren()

            // select and boolean questions get an options list, textarea questions get a text
            // area, and any other type shows only the question view.
            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                val optionsView = AnswerOptionsView(mContext)
                optionsView.setupOptions(questionProps)
                contentLayout.addView(optionsView)
            }

            if (question.type == QuestionType.textarea) {
                val textAreaView = QuestionTextAreaView(mContext, questionProps)
                textAreaView.bindQuestion()

                // With touch focus turned off, tapping the area doesn't start editing, so the
                // answer stays display-only.
                textAreaView.textArea.isFocusableInTouchMode = false

                contentLayout.addView(textAreaView)
            }
        }
    }
}
