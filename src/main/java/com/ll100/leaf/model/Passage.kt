/*
 * Content node for a passage that dispatches itself to a visitor.
 */
package com.ll100.leaf.model

class Passage : ContentNode() {

  override fun accept(visitor: NodeVisitor) {
    // Passing this typed as Passage lets the visitor pick its Passage overload.
    visitor.visit(this)
  }
}
