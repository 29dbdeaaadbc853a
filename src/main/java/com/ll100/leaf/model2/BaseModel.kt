/*
 * Base serializable model comparing equals and hashCode by primaryValue, the id unless overridden,
 * so two id-0 instances are equal; identity applies when primaryValue is null.
 */
package com.ll100.leaf.model2

import java.io.Serializable

open class BaseModel: Serializable, Mappable {
  var id: Long = 0

  open val primaryValue: Any?
    get() {
      return id
    }

  override fun equals(other: Any?): Boolean {
    if (other is BaseModel && primaryValue != null) {
      return other.primaryValue == this.primaryValue
    }
    return super.equals(other)
  }

  override fun hashCode(): Int {
    primaryValue?.let {
      return it.hashCode()
    }
    return super.hashCode()
  }
}
