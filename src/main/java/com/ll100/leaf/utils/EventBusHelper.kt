package com.ll100.leaf.utils

import org.greenrobot.eventbus.EventBus

object EventBusHelper {
  fun registerSubscriber(subscribe: Any) {
    val eventBus = EventBus.c()

    // Guards against registering twice, which EventBus rejects.
    if (!eventBus.j(subscribe)) {
      eventBus.p(subscribe)
    }
  }
}
