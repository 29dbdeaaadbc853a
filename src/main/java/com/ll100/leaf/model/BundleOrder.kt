/*
 * Holds a bundle order's name, quantity, optional state, creation time, number and remark, and is
 * Serializable.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.io.Serializable
import java.util.Date

class BundleOrder : BaseModel(), Serializable {
    lateinit var bundleName: String
    var quantity: Int = 0
    var state: String? = null
    var createdAt: Date? = null
    lateinit var no: String
    var remark: String? = null

    /**
     * Returns a fresh empty map on each call, so entries a caller adds are never shared.
     */
    fun eventProps(): MutableMap<String, Any> {
        return hashMapOf()
    }
}
