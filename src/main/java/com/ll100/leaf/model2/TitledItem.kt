/*
 * Serializable, mappable contract with an optional id, a title and a heading type.
 */
package com.ll100.leaf.model2

import java.io.Serializable

interface TitledItem: Serializable, Mappable {
    val id: Long?
    val title: String
    fun headingType(): String
}
