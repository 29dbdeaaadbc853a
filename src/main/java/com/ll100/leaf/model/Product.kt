/*
 * Membership product model with only a name, which must be filled before it is read.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

/**
 * A product of the membership shop, by its name. Written from SchoolMemberChargeActivity.
 */
class Product : BaseModel() {
    lateinit var name: String
}
