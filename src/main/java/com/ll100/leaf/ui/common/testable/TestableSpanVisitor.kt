/*
 * Renders a question's paragraphs into the spannable output, turning each simple text into a blank
 * image placeholder whose width comes from a size code. The padding state serves as a pair of
 * counters: paddingLeft is the paragraph index, and paddingTop is the placeholder index within
 * that paragraph. spanPositions maps each paragraph index to an InputGroupCursor, whose
 * inputMapping maps each placeholder index to its start offset and width; spanMap exposes this
 * map. A paragraph must be visited before its children so that its cursor exists when they record
 * their placeholders.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.model.SimpleText
import com.ll100.leaf.model.SpannableText
import com.ll100.leaf.model2.QuestionType

class TestableSpanVisitor(
	env: Context,
	props: QuestionProps,
	context: TextPaddingState,
	textView: HighlightTextView,
): SpannableRenderer(props, env, textView, context ) {
	private val paddingState = context
	private val question = props.question
	private val spanPositions = HashMap<Int, InputGroupCursor>()
	override val layoutContext: TextPaddingState
		get() = paddingState

	override fun visit(node: SpannableText) {
		output.append(node.buildSpannableString())
	}

	/**
	 * Only char and input question types append anything. Input sizes are looked up by the current
	 * paragraph index, so inputs must hold at least as many entries as there are paragraphs.
	 */
	override fun visit(node: SimpleText) {
		// Each char-type or input-type text adds an image and moves paddingTop on, so the next
		// image in the paragraph is recorded at the next index.
		if (question.type == QuestionType.char) {
			appendImage("xxs")
			layoutContext.paddingTop += 1
		}
		if (question.type == QuestionType.input) {
			appendImage(question.inputs[layoutContext.paddingLeft].size)
			layoutContext.paddingTop += 1
		}
	}

	override fun visit(node: ParagraphNode) {
		layoutContext.paddingTop = 0
		val startsAt = output.length
		val group = InputGroupCursor(startsAt, 0, node)
		this.spanPositions[layoutContext.paddingLeft] = group
		node.children.forEach { it.accept(this) }
		// After the children run, index holds the paragraph's end offset in the output.
		group.index = output.length
		// Moves on to the next paragraph, so its cursor and its input lookup use the next index.
		layoutContext.paddingLeft += 1
	}

	companion object SpanSizeHelper {
		/**
		 * The width is a fraction of lineCount, and the size code is matched without regard to
		 * case. With a lineCount of 1000: null gives 5000, xxs 90, s 200, m 400, l 500, g 900, and
		 * any other code 200.
		 */
		fun computeWidth(size: String?, props: ViewStyle): Int {
			val unit = props.lineCount
			return when {
				size == null -> (unit / 0.2).toInt()
				size.toLowerCase() == "xxs" -> (unit * 0.09).toInt()
				size.toLowerCase() == "s" -> (unit * 0.2).toInt()
				size.toLowerCase() == "m" -> (unit * 0.4).toInt()
				size.toLowerCase() == "l" -> (unit / 2.0).toInt()
				size.toLowerCase() == "g" -> (unit * 0.9).toInt()
				else -> (unit * 0.2).toInt()
			}
		}

		/**
		 * Returns the wrapped drawable tinted with the question input colour; the caller must use
		 * the returned object.
		 */
		fun tintDrawable(drawable: Drawable, env: Context): Drawable {
			val result = DrawableCompat.wrap(drawable)
			DrawableCompat.setTint(result, ContextCompat.getColor(env, R.color.question_input_color))
			return result
		}
	}

	fun appendImage(inputType: String?) {
		val startsAt = output.length

		// A one-character string carries the image, so each placeholder takes up exactly one
		// character of the output.
		val string = SpannableString("-")
		val drawable = ContextCompat.getDrawable(env, R.drawable.testbg_null)!!
		val computedWidth = SpanSizeHelper.computeWidth(inputType, props)
		drawable.setBounds(0, 0, computedWidth, drawable.intrinsicHeight)
		val span = ImageSpan(drawable)

		string.setSpan(span, 0, string.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		output.append(string)

		// When no cursor exists for the current paragraph, as for text visited outside a
		// paragraph, the placeholder is still appended but is not recorded.
		this.spanPositions[layoutContext.paddingLeft]?.inputMapping?.put(layoutContext.paddingTop, startsAt to computedWidth)
	}

	val spanMap: Map<Int, InputGroupCursor>
		get() = spanPositions
}
