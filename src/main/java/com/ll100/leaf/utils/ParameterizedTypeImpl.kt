/*
 * Builds a reflective ParameterizedType from a raw type and its type arguments, with no owner
 * type, for APIs that take a java.lang.reflect.Type.
 */
package com.ll100.leaf.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(private val rawType: Type, vararg actualTypeArguments: Type) : ParameterizedType {
  private val typeArguments: Array<out Type> = actualTypeArguments

  override fun getOwnerType(): Type? = null

  override fun getRawType(): Type {
    return rawType
  }

  override fun getActualTypeArguments(): Array<out Type> {
    return typeArguments
  }
}
