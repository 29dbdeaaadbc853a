/*
 * Registers an object with the default EventBus only when it is not already registered, so
 * repeated calls for the same subscriber do nothing.
 */
package com.ll100.leaf.utils

import org.greenrobot.eventbus.EventBus

object EventBusHelper {
  val instance = this

  fun registerSubscriber(subscribe: Any) {
    val eventBus = EventBus.getDefault()

    if (!eventBus.isRegistered(subscribe)) {
      eventBus.register(subscribe)
    }
  }
}
