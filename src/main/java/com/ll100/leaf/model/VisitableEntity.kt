/*
 * Serializable visitor base: accept passes this object to visitor.visit, and subclasses may
 * override it.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.Mappable
import java.io.Serializable

open class VisitableEntity : Serializable, Mappable {

  open fun accept(visitor: NodeVisitor) {
    visitor.visit(this)
  }
}
