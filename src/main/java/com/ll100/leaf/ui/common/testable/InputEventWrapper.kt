/*
 * Wraps a question input as a Testable event, read-only.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput2

class InputEventWrapper(val input: QuestionInput2): Testable
