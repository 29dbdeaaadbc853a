/*
 * A Level subclass whose init sets level to 3.
 */
package com.ll100.leaf.model

class GoldTier: Level() {
    init {
        level = 3
    }
}
