/*
 * Pairs a product id, default 0, with a ticket code string.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class ProductTicket : BaseModel() {
    var productId: Long = 0
    lateinit var ticketCode: String
}
