/*
 * Carries no data; it is posted on EventBus after a question is removed from the cart.
 */
package com.ll100.leaf.ui.teacher_cart

class CartRefreshEvent {

}
