/*
 * Wraps a question input so it can be handled as a Testable.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput2

class InputHolder(val input: QuestionInput2) : Testable
