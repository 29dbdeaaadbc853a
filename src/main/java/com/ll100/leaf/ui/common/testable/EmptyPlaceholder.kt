/*
 * Declares an empty class with no members or supertype.
 */
package com.ll100.leaf.ui.common.testable

class EmptyPlaceholder
