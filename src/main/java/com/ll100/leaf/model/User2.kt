/*
 * A user record with gender checks, whose equality and hash use only id.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.util.Date

open class User2 : BaseModel() {
    lateinit var username: String
    lateinit var usercode: String
    var authcode: String? = null
    var name: String? = null
    lateinit var nameOrder: String
    var gender: String? = null
    var genderText: String? = null
    var avatarUrl: String? = null
    var birthday: Date? = null
    var isActived: Boolean = false

    /**
     * Exact match, so a null or other gender makes both checks false.
     */
    val isFemale: Boolean
        get() = gender == "female"

    val isMale: Boolean
        get() = gender == "male"

    /**
     * Any two User2 objects, Member included, are equal when ids match; other types defer to the
     * superclass.
     */
    override fun equals(other: Any?): Boolean {
        if (other is User2) {
            return other.id == this.id
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
