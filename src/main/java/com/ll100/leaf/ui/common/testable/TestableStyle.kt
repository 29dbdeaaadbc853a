/*
 * Lists the three display modes for a testable: pending, preview and finished.
 */
package com.ll100.leaf.ui.common.testable

enum class TestableStyle {
    PENDING,
    PREVIEW,
    FINISHED,
}
