/*
 * Publisher record where personal purchase defaults to off and the region list to empty.
 */
package com.ll100.leaf.model2

class Publisher : BaseModel() {
    lateinit var name: String
    var allowPersonalPurchase: Boolean = false
    lateinit var authcode: String
    var region: List<String> = ArrayList()
}
