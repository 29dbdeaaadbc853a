/*
 * Pairs the redeemed Product with the updated User; both are lateinit, so reading either before it
 * is filled throws.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

/**
 * A redeemed membership card: the product it gave and the account holding it. Written from
 * SchoolMemberChargeActivity.
 */
class Redemption : BaseModel() {
    lateinit var product: Product
    lateinit var account: User
}
