/*
 * Turns visited text and image nodes into one SpannableStringBuilder, appending one styled piece
 * to output per node in visit order. Image width, height and vertical-align values in %, em or ex
 * are converted to pixels, and the node's width:height ratio is kept. Images wider than
 * props.lineCount are shrunk, then drawn by an image span over a two-character placeholder. Text
 * nodes get size, colour, underline, weight, italic, dot-underline and ruby spans chosen from
 * their style classes, and some of these also change padding or typeface on the shared textView.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Rect
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Base64

import androidx.core.content.ContextCompat

import com.ll100.bang_talk.R
import com.ll100.leaf.model.ImageElement
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.TextNode
import com.ll100.leaf.ui.common.widget.BaselineImageSpan
import com.ll100.leaf.ui.common.widget.CenteredImageSpan
import com.ll100.leaf.utils.DimensionUtils
import com.ll100.leaf.utils.TypefaceLoader

import java.io.ByteArrayInputStream
import java.util.regex.Pattern

open class SpannableRenderer(
    val props: ViewStyle,
    val env: Context,
    private val textView: HighlightTextView,
    private val context: NodeWalker,
) : NodeVisitor() {
    /**
     * Collects every visited piece in visit order; nothing in this class clears it.
     */
    val output = SpannableStringBuilder()

    override fun visit(node: ImageElement) {
        // Holds the container and node classes together; for images they only choose the colour
        // passed to the image loader.
        var style = props.style + node.style

        // FIXME: 优化解析过程
        val ratioElements = node.ratio.split(":")
        // A ratio such as "4:3" gives 1.333. A value without a colon throws on the missing second
        // element.
        val ratio = ratioElements[0].toDouble() / ratioElements[1].toDouble()

        // Matches a number followed by a unit, found anywhere in the string: "-0.3em" yields -0.3
        // and "em", and "50%" yields 50 and "%".
        val valuePattern = Pattern.compile("([-\\d.]+)([\\w%]+)")
        var verticalAlignPx = 0.0
        if (node.verticalAlign != null) {
            val matcher = valuePattern.matcher(node.verticalAlign)
            if (matcher.find()) {
                val value = matcher.group(1).toDouble()
                val unit = matcher.group(2)
                when (unit) {
                    "em" -> {
                        verticalAlignPx = value * DimensionUtils.emToPx(env, props.fontSize)
                    }
                    "ex" -> {
                        verticalAlignPx = value * measureExHeight()
                    }
                }
            }
        }

        var widthPx = 0.0
        val widthMatcher = node.width?.let { valuePattern.matcher(it) }
        var heightPx = 0.0
        // Units other than %, em and ex keep the number as pixels. For example, "50%" on a 1080 px
        // screen gives 540, and a 4:3 ratio then gives a height of 405.
        if (widthMatcher != null && widthMatcher.find()) {
            widthPx = widthMatcher.group(1).toDouble()
            val unit = widthMatcher.group(2)
            when (unit) {
                "%" -> widthPx = widthPx / 100 * DimensionUtils.screenWidth(env)
                "em" -> widthPx *= DimensionUtils.emToPx(env, props.fontSize)
                "ex" -> widthPx *= measureExHeight()
            }
            heightPx = widthPx / ratio
        }

        // When a height is present and matches, it replaces any height derived above and the width
        // is recomputed from it, so height wins over width. Height has no % case.
        if (node.height != null) {
            val heightMatcher = valuePattern.matcher(node.height)
            if (heightMatcher.find()) {
                heightPx = heightMatcher.group(1).toDouble()

                val unit = heightMatcher.group(2)
                when (unit) {
                    "em" -> heightPx *= DimensionUtils.emToPx(env, props.fontSize)
                    "ex" -> heightPx *= measureExHeight()
                }

                widthPx = heightPx * ratio
            }
        }

        // FIXME: 缩小图片保持长宽比
        val rootWidth = props.lineCount
        // Images wider than props.lineCount are scaled down to it, leaving 1.5 em free when the
        // walker reports that punctuation follows. The vertical offset scales with the width:
        // shrinking 800 px to 600 px multiplies it by 0.75.
        if (widthPx > rootWidth) {
            val calculatedWidth = if (layoutContext.hasNextPunctuation()) {
                rootWidth - 1.5 * DimensionUtils.emToPx(env, props.fontSize)
            } else {
                rootWidth.toDouble()
            }
            verticalAlignPx *= (calculatedWidth / widthPx)
            widthPx = calculatedWidth
            heightPx = widthPx / ratio
        }

        val width = widthPx.toInt()
        val height = heightPx.toInt()

        // Data URIs are decoded inline, treating everything after the first comma as Base64. With
        // no comma, indexOf gives -1, so the whole src is decoded.
        if (node.src.startsWith("data")) {
            val commaIndex = node.src.indexOf(",") + 1
            val data = node.src.substring(commaIndex)
            val buffer = Base64.decode(data.toByteArray(), Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(buffer))
            val drawableFromNet = BitmapDrawable(env.resources, bitmap)
            drawableFromNet.setBounds(0, 0, width, height)
            output.append(createImageSpan(node, drawableFromNet, verticalAlignPx))
        } else {
            // Other sources go through UrlImageGetter at the computed size. The colour argument is
            // resolveColor's result, or props.endTime when no colour class is present.
            val imageGetter = UrlImageGetter(textView, env, width, height)
            // FIXME: 异步加载图片
            val drawableFromNet = imageGetter.loadDrawable(node.src, resolveColor(style) ?: props.endTime, node.formula)
            drawableFromNet.setBounds(0, 0, width, height)
            output.append(createImageSpan(node, drawableFromNet, verticalAlignPx))
        }
    }

    /**
     * The ex height is the pixel height of the bounds of "x" at props.fontSize, read as sp,
     * measured with a fresh paint.
     */
    fun measureExHeight(): Double {
        val tempPainter = TextPaint()
        tempPainter.textSize = DimensionUtils.spToPx(env, props.fontSize)

        val bounds = Rect()
        val characterX = "x"
        tempPainter.getTextBounds(characterX, 0, characterX.length, bounds)

        return bounds.height().toDouble()
    }

    /**
     * The image span covers the whole two-character placeholder "* ", so the drawable stands in
     * for both characters. With vertical-align, the baseline span gets the pixel offset; otherwise
     * the centered span is used.
     */
    fun createImageSpan(node: ImageElement, drawableFromNet: Drawable, verticalAlignPx: Double): SpannableString {
        val imageSpan = SpannableString("* ")
        if (node.verticalAlign != null) {
            imageSpan.setSpan(
                BaselineImageSpan(drawableFromNet, verticalAlignPx.toFloat()),
                0,
                imageSpan.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            imageSpan.setSpan(
                CenteredImageSpan(drawableFromNet),
                0,
                imageSpan.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return imageSpan
    }

    /**
     * Danger takes precedence over muted, and null tells the caller to use its fallback colour.
     */
    fun resolveColor(style: List<String>): Int? {
        return if (style.contains("tp-text-danger")) {
            ContextCompat.getColor(env, R.color.red)
        } else if (style.contains("tp-text-muted")) {
            ContextCompat.getColor(env, R.color.text_secondary_color)
        } else {
            null
        }
    }

    override fun visit(node: TextNode) {
        val text = node.content
        val textSpannable = SpannableString(text)

        val style = node.style + props.style
        
        node.ruby?.let {
            // Ruby text gets room by padding the top of the whole textView by half the font size
            // plus 5, for example 13 for a fontSize of 16.
            textView.setPadding(0, (props.fontSize / 2 + 5).toInt(), 0, 0)
            val rubySpan = RubySpan(env, it, textView)
            textSpannable.setSpan(rubySpan, 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Each matching size class adds its own RelativeSizeSpan, so a style with both "big" and
        // "bigger" compounds to 1.05 × 1.2 = 1.26.
        if (style.contains("small")) {
            val relSize = RelativeSizeSpan(0.75f)
            textSpannable.setSpan(relSize, 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (style.contains("big")) {
            val relSize = RelativeSizeSpan(1.05f)
            textSpannable.setSpan(relSize, 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (style.contains("bigger")) {
            val relSize = RelativeSizeSpan(1.2f)
            textSpannable.setSpan(relSize, 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (style.contains("biggest")) {
            val relSize = RelativeSizeSpan(1.5f)
            textSpannable.setSpan(relSize, 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (style.contains("tp-text-danger")) {
            textSpannable.setSpan(ForegroundColorSpan(0xffff0000.toInt()), 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (style.contains("tp-text-muted")) {
            val color = ContextCompat.getColor(env, R.color.text_secondary_color)
            textSpannable.setSpan(ForegroundColorSpan(color), 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (style.contains("underline")) {
            textSpannable.setSpan(UnderlineSpan(), 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (style.contains("strong")) {
            // From Lollipop on, the medium typeface is set on the whole textView rather than on
            // this span, so it affects all text in that view. Older versions get a bold span
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView.typeface = TypefaceLoader.instance.loadTypeface("fonts/Noto-Sans-SC-Medium.otf", env)
            } else {
                textSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        if (style.contains("emphasis")) {
            textSpannable.setSpan(StyleSpan(Typeface.ITALIC), 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (style.contains("tp-zh-em")) {
            textSpannable.setSpan(DotUnderlineSpan(env), 0, textSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        output.append(textSpannable)
    }

    /**
     * This getter is open so subclasses can supply another walker; visit(ImageElement) asks it
     * whether punctuation follows the image.
     */
    open val layoutContext: NodeWalker get() {
        return context
    }
}
