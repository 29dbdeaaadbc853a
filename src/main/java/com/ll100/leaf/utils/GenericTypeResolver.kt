/*
 * Reads the class given as a generic type argument on a superclass declaration via reflection. It
 * finds the nearest class whose declared superclass is parameterized, then turns the requested
 * argument into a raw Class.
 */
package com.ll100.leaf.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object GenericTypeResolver {
    private fun findParameterizedSuperclass(clazz: Class<*>?): Class<*>? {
        // Walk the hierarchy until we find a class whose genericSuperclass is
        // a ParameterizedType.
        var c = clazz
        while (c != null) {
            val genericSuper = c.genericSuperclass
            if (genericSuper is ParameterizedType) return c
            c = c.superclass
        }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> resolveTypeArgument(type: ParameterizedType, index: Int): Class<T> {
        // An index past the number of type arguments throws ArrayIndexOutOfBoundsException.
        var typeArg: Type = type.actualTypeArguments[index]
        // If the actual argument is itself parameterized, get its raw class
        if (typeArg is ParameterizedType) {
            // Reduces an argument such as List<String> to List, because the result must be a
            // Class.
            typeArg = typeArg.rawType
        }
        // A type variable or wildcard argument is not a Class, so this cast throws
        // ClassCastException for those.
        return typeArg as Class<T>
    }

    fun <T> getSuperclassTypeArgument(clazz: Class<*>, index: Int): Class<T>? {
        // Returns null when no class up the chain extends a parameterized superclass. Otherwise
        // index refers to the arguments of the nearest such superclass.
        val parameterizedSuper = findParameterizedSuperclass(clazz) ?: return null
        val type = parameterizedSuper.genericSuperclass as ParameterizedType
        return resolveTypeArgument(type, index)
    }

    fun <T> getTypeArgumentOf(target: Any, index: Int): Class<T>? {
        // Uses the runtime class, so an anonymous subclass such as object : Base<Foo>() {}
        // resolves Foo.
        return getSuperclassTypeArgument(target::class.java, index)
    }
}
