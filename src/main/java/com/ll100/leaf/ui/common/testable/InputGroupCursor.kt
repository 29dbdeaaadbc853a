/*
 * Bundles a fixed position, a mutable index, a paragraph node and an integer-to-pair map that
 * starts empty.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ParagraphNode

class InputGroupCursor(
  val position: Int,
  var index: Int,
  val inputGroupElement: ParagraphNode,
  val inputMapping: MutableMap<Int, Pair<Int, Int>> = HashMap<Int, Pair<Int, Int>>()
)
