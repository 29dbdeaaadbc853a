/*
 * Acts as a size-capped map: once an insert pushes size past maxSize, the oldest-inserted entry is
 * evicted, and a null maxSize never evicts.
 */
package com.ll100.leaf.utils

public class BoundedLinkedHashMap<T>(private val maxSize: Int?) : LinkedHashMap<Any, T>() {

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, T>): Boolean {
        return maxSize != null && size > maxSize!!
    }
}
