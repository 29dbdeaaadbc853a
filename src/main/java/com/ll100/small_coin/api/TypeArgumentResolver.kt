/*
 * Finds by reflection the class bound to a generic superclass's type parameter. For a
 * DeviceRegisterRequest the search stops at that class, because its generic superclass is
 * JsonRequest<Device>, so index 0 yields Device.
 */
package com.ll100.small_coin.api

import java.lang.reflect.ParameterizedType

object TypeArgumentResolver {
    // Walks up the hierarchy to the first class whose superclass is parameterized
    private fun findParameterizedClass(clazz: Class<*>?): Class<*>? {
        var currentClass = clazz

        while (currentClass != null) {
            if (currentClass.genericSuperclass is ParameterizedType) {
                return currentClass
            }
            currentClass = currentClass.superclass
        }

        return null
    }

    private fun <T> getTypeArgument(type: ParameterizedType, index: Int): Class<T> {
        var typeArg = type.actualTypeArguments[index]
        // A parameterized argument such as List<String> is reduced to its raw class List, while a
        // type variable fails the cast with ClassCastException.
        if (typeArg is ParameterizedType) {
            typeArg = typeArg.rawType
        }

        return typeArg as Class<T>
    }

    /**
     * With no parameterized superclass this returns null, and an index past the argument list
     * throws.
     */
    fun <T> getTypeArgumentOf(clazz: Class<*>, index: Int): Class<T>? {
        val parameterizedClass = findParameterizedClass(clazz)
        if (parameterizedClass != null) {
            val type = parameterizedClass.genericSuperclass
            return getTypeArgument<T>(type as ParameterizedType, index)
        }
        return null
    }

    fun <T> getTypeArgumentOfObject(target: Any, index: Int): Class<T>? {
        return getTypeArgumentOf(target.javaClass, index)
    }
}
