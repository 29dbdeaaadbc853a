/*
 * Lifecycle helper for a speaking panel in a TestablePageFragment: applyTheme swaps the evaluator
 * progress drawable when the activity theme's colorPrimary resolves to teacher_theme, and pause or
 * destroy clear the shared CompositeDisposable.
 */
package com.ll100.leaf.ui.common.testable

import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.stkouyu.R
import io.reactivex.disposables.CompositeDisposable

open class SpeakablePanelController {
  val disposables = CompositeDisposable()
  lateinit var panel: QuestionSpeakablePanel

  open fun applyTheme(controller: TestablePageFragment) {
    val tv = TypedValue()
    controller.activity!!.theme.resolveAttribute(R.attr.colorPrimary, tv, true)

    if (tv.resourceId == com.ll100.bang_talk.R.color.teacher_theme) {
        panel.evaluatorProgress.progressDrawable = ContextCompat.getDrawable(controller.activity!!, com.ll100.bang_talk.R.drawable.teacher_repeat_text_monitor_progress)
    }
  }

  open fun onPause(controller: TestablePageFragment) {
    // clear disposes the current subscriptions but keeps the container usable, so new
    // subscriptions can be added after a pause.
    disposables.clear()
  }

  open fun onDestroy(controller: TestablePageFragment) {
    disposables.clear()
  }
}
