/*
 * Clickable span on one icon character of a shared SpannableStringBuilder that toggles
 * text-to-speech of the question's accessibility content. textView.tag records the state: playTag
 * while speech is requested or running, 0 otherwise. Speech events swap the icon in the builder:
 * the audio icon on emission, and the accessibility icon on error or completion. The builder is
 * then reassigned to textView to redraw it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.widget.CenteredImageSpan
import io.reactivex.disposables.CompositeDisposable

class ReadAloudSpan(private val spanStart: Int, private val textView: HighlightTextView, private val builder: SpannableStringBuilder, props: QuestionProps, private val env: Context) :
    ClickableSpan() {
    val presenter = props.controller!!
    private val question = props.question

    private val playTag = 100
    private val disposables = CompositeDisposable()

    init {
        // Assigned on every construction on the shared tts, replacing any earlier onStart; speech
        // start always pauses the audio player.
        presenter.tts.onStart = { presenter.player.pause() }
    }

    private fun showAccessibilityIcon() {
        textView.tag = 0
        val iconDrawable = TestableSpanVisitor.tintDrawable(ContextCompat.getDrawable(env, R.drawable.ic_accessibility)!!, env)
        iconDrawable.setBounds(0, 0, iconDrawable.intrinsicWidth, iconDrawable.intrinsicHeight)
        builder.setSpan(CenteredImageSpan(iconDrawable), spanStart, spanStart + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        textView.text = builder
    }

    private fun showAudioIcon() {
        textView.tag = playTag
        val iconDrawable = TestableSpanVisitor.tintDrawable(ContextCompat.getDrawable(env, R.drawable.ic_audio_reading)!!, env)
        iconDrawable.setBounds(0, 0, iconDrawable.intrinsicWidth, iconDrawable.intrinsicHeight)
        builder.setSpan(CenteredImageSpan(iconDrawable), spanStart, spanStart + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        textView.text = builder
    }

    fun startSpeech() {
        // Requires contentAccessibility to be non-null; the subscription is held in disposables.
        val disposable = presenter.tts.speak(question.id.toString(), question.contentAccessibility!!).subscribe(
            { showAudioIcon() },
            { showAccessibilityIcon() },
            { showAccessibilityIcon() }
        )
        disposable.addToComposite(disposables)
    }

    override fun onClick(widget: View) {
        // The check reads the clicked widget's tag while the writes go to textView.tag, so the
        // toggle holds when textView is the widget hosting the span.
        if (widget.tag == playTag) {
            textView.tag = 0
            presenter.tts.cancelPending()
        } else {
            textView.tag = playTag
            startSpeech()
        }

    }

    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        textPaint.color = textPaint.linkColor  // you can use custom color
        textPaint.isUnderlineText = false    // this remove the underline
    }
}
