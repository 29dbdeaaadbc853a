/*
 * Wraps a Long value so it can be used as a Testable.
 */
package com.ll100.leaf.ui.common.testable

class LongId(val value: Long): Testable
