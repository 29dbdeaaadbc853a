/*
 * A Level whose level field is set to 1 when it is constructed.
 */
package com.ll100.leaf.model

class DefaultLevel : Level() {
	init {
		level = 1
	}
}
