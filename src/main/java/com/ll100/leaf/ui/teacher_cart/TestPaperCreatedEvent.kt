package com.ll100.leaf.ui.teacher_cart

/**
 * Event posted on the default EventBus after a test paper is created or deleted from the cart; the
 * paper lists reload on it. It has no data.
 */
class TestPaperCreatedEvent
