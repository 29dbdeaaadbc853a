/*
 * Defines a Level subclass whose init block sets the level to 4.
 */
package com.ll100.leaf.model

class HardLevel : Level() {
  init {
    level = 4
  }

}
