/*
 * A User2 created from a given id and name, with membership expiry fields.
 */
package com.ll100.leaf.model

import java.util.Date

class Member(id: Long, name: String) : User2() {

    val memberExpired: Boolean = false
    var memberExpiredOn: Date? = null

    init {
        this.name = name
        this.id = id
    }
}
