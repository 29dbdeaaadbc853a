/*
 * A Level subclass whose init sets level to 2.
 */
package com.ll100.leaf.model

class SilverTier: Level() {
    init {
        level = 2
    }
}
