/*
 * Wraps a QuestionInput2 so it can be dispatched as a Testable event.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput2

class InputEventAdapter(val input: QuestionInput2) : Testable
