/*
 * Cursor over TextElement nodes; index -1 means the cursor sits before the first node.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TextElement

open class NodeWalker {

  lateinit var nodes: List<TextElement>
  var index = -1

  fun hasNextPunctuation(): Boolean {
    val len = nodes.size

    for (i in index+1 until len) {
      val tag = nodes[i]

      val punctuation = tag.startWithPunctuation()
      // The first node giving a non-null answer decides the result; nodes returning null are
      // skipped.
      if (punctuation != null) {
        return punctuation
      }
    }

    return false
  }
}
