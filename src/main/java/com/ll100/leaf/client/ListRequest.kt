package com.ll100.leaf.client

import com.ll100.leaf.utils.ParameterizedTypeImpl

@Suppress("UNUSED")
abstract class ListRequest<T> : ParsedRequest<ArrayList<T>>() {

    // Wrap the element type resolved by ParsedRequest into ArrayList<T>
    init {
        // This runs after ParsedRequest's init, so the element type it resolved is wrapped, e.g.
        // Clazz becomes ArrayList<Clazz>.
        responseType = ParameterizedTypeImpl(ArrayList::class.java, responseType)
    }
}
