package com.ll100.leaf.ui.teacher_cart

import d.a.p.d_2
import org.greenrobot.eventbus.EventBus

/**
 * Ignores the deleted paper's response and only broadcasts a refresh event.
 */
internal object CartRefreshNotifier : d_2<String> {
    override fun a(it: String) {
        EventBus.getDefault().l(TestPaperCreatedEvent())
    }
}
