/*
 * User profile whose equality and hash depend on id alone. Gender checks compare the raw gender
 * string.
 */
package com.ll100.leaf.model2

import java.util.Date

open class User : BaseModel() {
    var name: String? = null
    var authcode: String? = null
    lateinit var username: String
    var avatarUrl: String? = null
    var gender: String? = null
    var genderText: String? = null
    var birthday: Date? = null
    lateinit var nameOrder: String
    var isActived: Boolean = false
    lateinit var usercode: String

    /**
     * Two User objects, subclasses included, are equal when their ids match, whatever their other
     * fields hold. Any other type falls back to the base equality.
     */
    override fun equals(other: Any?): Boolean {
        if (other is User) { // kotlin 的 is 和 instanceof 是一样的
            return other.id == this.id
        }

        return super.equals(other)
    }

    /**
     * Hashes the id, so users that are equal by id share a hash.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * A null gender or any other string makes both this and isMale false.
     */
    fun isFemale(): Boolean {
        return this.gender == "female"
    }

    fun isMale(): Boolean {
        return this.gender == "male"
    }
}
