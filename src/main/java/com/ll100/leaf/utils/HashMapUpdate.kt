/*
 * Lets a HashMap be filled inline; a key that is already present has its value replaced, as with
 * put.
 */
package com.ll100.leaf.utils

// 放入键值对并返回同一个 HashMap，便于链式调用
fun <K,V> HashMap<K,V>.update(key:K, element:V):HashMap<K, V>{
    put(key, element)
    return this
}
