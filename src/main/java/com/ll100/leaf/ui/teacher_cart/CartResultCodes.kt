/*
 * Holds 107, the code these filter screens return and their callers match.
 */
package com.ll100.leaf.ui.teacher_cart

/**
 * The result code of the cart's filter screens (CartFilterByKnowledge/ByUnit); written from their
 * callers.
 */
object CartResultCodes {
    const val resultCode = 107
}
