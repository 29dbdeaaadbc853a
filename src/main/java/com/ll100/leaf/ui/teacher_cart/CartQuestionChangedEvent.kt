package com.ll100.leaf.ui.teacher_cart

/**
 * Event posted on the default EventBus after questions are added to, swapped in or removed from
 * the cart; the cart list reloads on it. It has no data.
 */
class CartQuestionChangedEvent
