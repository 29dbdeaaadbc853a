/*
 * Testable that holds a single enabled flag and has no behavior.
 */
package com.ll100.leaf.ui.common.testable

class ToggleState(val enabled: Boolean) : Testable
