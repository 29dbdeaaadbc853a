/*
 * Builds the leading icon for a question's read-aloud feature. It returns a three-character string
 * whose first character is drawn as a tinted accessibility image and also carries a ReadAloudSpan,
 * so tapping the icon toggles reading aloud.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.SpannableText
import com.ll100.leaf.ui.common.widget.CenteredImageSpan

class AccessibilityIconSpannable(val env: Context, val textView: HighlightTextView, val builder: SpannableStringBuilder, val props: QuestionProps) :
    SpannableText() {

    override fun buildSpannableString(): SpannableString {
        val iconTag = "*  "
        val stringAccessibility = SpannableString(iconTag)

        // add an accessibility icon
        val iconDrawable = TestableSpanVisitor.tintDrawable(ContextCompat.getDrawable(env, R.drawable.ic_accessibility)!!, env)
        iconDrawable.setBounds(0, 0, iconDrawable.intrinsicWidth, iconDrawable.intrinsicHeight)
        stringAccessibility.setSpan(CenteredImageSpan(iconDrawable), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        // builder.length is captured before the returned string is added anywhere. ReadAloudSpan
        // later swaps icons at that index, so it hits this icon only if the string is appended to
        // the end of builder.
        val listenSpan = ReadAloudSpan(builder.length, textView, builder, props, env)
        stringAccessibility.setSpan(listenSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        return stringAccessibility
    }
}
