/*
 * Mutable out-parameter holder, so callers must check value for null before using it.
 */
package com.ll100.leaf.model2

/**
 * A holder that a callee fills with its result; value stays null until it is set.
 */
class Result2<T> {
    var value: T? = null
}
