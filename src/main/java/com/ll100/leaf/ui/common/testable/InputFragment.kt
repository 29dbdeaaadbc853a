/*
 * Shows the editor for one question input below the page content, using boxes for char questions
 * and a single input view otherwise. When the question has options, an option picker that types
 * into the editor is also shown. A keyboard visibility helper is attached in onViewReady and
 * closed in onDestroy. The editor and picker are cleared when returning to the next input, on
 * pause, and partly when the fragment turns invisible.
 */
package com.ll100.leaf.ui.common.testable

import android.widget.LinearLayout

import com.keyboard.visibility.KeyboardVisibilityEventHelper
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.TextElement
import com.ll100.leaf.model2.QuestionType
import viewbinding.bindView
import org.jetbrains.anko.bundleOf

open class InputFragment : TestPaperPageFragment2(), KeyboardVisibilityEventHelper.OnKeyboardVisibilityListener {

    val inputLayout: LinearLayout by bindView(R.id.test_paper_input_layout)
    val flowLayout: LinearLayout by bindView(R.id.input_content_layout)
    private var presenter2: KeyboardVisibilityEventHelper? = null

    fun clearInputViews() {
        inputLayout.removeAllViews()
    }

    override fun onKeyboardShown(i: Int) {
    }

    override fun onKeyboardHidden() {
    }

    /**
     * Rebuilds the editor for the given input and replaces whatever editor and picker were shown
     * before.
     */
    override fun onSummaryLoaded(input: QuestionInput2, content: List<TextElement>) {
        dispatchEvent(InputHolder(input))
        // The !! throws if no question on this page has the input's questionId.
        val question = page.getQuestionList().firstOrNull { it.id == input.questionId }!!
        val view = if (question.type == QuestionType.char) QuestionInputBoxes(requireContext()) else QuestionInputView(requireContext())
        inputLayout.removeAllViews()
        flowLayout.removeAllViews()

        // Each edit builds a fresh AnswerRecord carrying the text, hands it to the presenter, and
        // then dispatches an input event.
        view.onUserInput = { text ->
            val answer = AnswerRecord(input)
            answer.answerText = text
            this.presenter.onAnswer(answer)
            dispatchEvent(InputEventAdapter(input))
        }

        val inputs = page.getQuestionList().flatMap { it.inputs }
        val nextInput = nextInput(input)
        // Both branches set the same onReturn handler, and only the value passed to bind differs
        // between the last and a non-last input.
        val last = nextInput == null
        val nextButton = if(!last) {
            view.onReturn = {
                inputLayout.removeAllViews()
                flowLayout.removeAllViews()
                advanceToInput(input)
            }
            5
        } else {
            view.onReturn = {
                inputLayout.removeAllViews()
                flowLayout.removeAllViews()
                advanceToInput(input)
            }
            6
        }
        val options = question.options
        val showOptionSelect = options.isNotEmpty()
        view.bind(input, content, presenter, nextButton, showOptionSelect)
        inputLayout.addView(view)
        if (showOptionSelect) {
            val optionSelect = OptionSelectView(requireContext())
            optionSelect.setup(options)
            // Choosing an option writes its text into the editor through inputText.
            optionSelect.onSelect = {
                view.inputText(it)
            }
            flowLayout.addView(optionSelect)
        }
    }

    /**
     * Calls releaseChildren on every QuestionView directly inside the content layout once the
     * content has been drawn.
     */
    override fun onContentRendered() {
        for (i in 0 until contentLayout.childCount) {
            val view = contentLayout.getChildAt(i)
            if (view is QuestionView) {
                view.releaseChildren()
            }
        }
    }

    override fun onDestroy() {
        // !! throws if the fragment is destroyed before onViewReady set presenter2.
        presenter2!!.close()
        flowLayout.removeAllViews()
        super.onDestroy()
    }

    /**
     * Clearing both layouts here means the editor has to be built again by the next
     * onSummaryLoaded.
     */
    override fun onPause() {
        inputLayout.removeAllViews()
        flowLayout.removeAllViews()
        super.onPause()
    }

    /**
     * Only the editor is removed here, while the option picker in flowLayout stays.
     */
    override fun onInvisible() {
        super.onInvisible()
        inputLayout.removeAllViews()
    }

    override fun onViewReady() {
        super.onViewReady()
        // A new helper is made on each onViewReady, replacing any earlier one.
        this.presenter2 = KeyboardVisibilityEventHelper(activity!!)
        presenter2!!.attach(this)
    }

    companion object {
        /**
         * Only position goes into the arguments bundle; the other flags are set directly on the
         * new instance.
         */
        fun newInstance(position: Int, autoAnswer: Boolean, showSolution: Boolean, readOnly: Boolean): InputFragment {
            val fragment = InputFragment()
            val bundle = bundleOf("position" to position)
            fragment.arguments = bundle
            fragment.autoAnswer = autoAnswer
            fragment.showSolution = showSolution
            fragment.readReadOnlyFlag(readOnly)
            return fragment
        }
    }
}
