/*
 * For every string it receives, ignores the value and posts a new TestPaperCreatedEvent to the
 * default EventBus.
 */
package com.ll100.leaf.ui.teacher_cart

import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

internal object CartRefreshNotifier : Consumer<String> {
    override fun accept(it: String) {
        EventBus.getDefault().post(TestPaperCreatedEvent())
    }
}
