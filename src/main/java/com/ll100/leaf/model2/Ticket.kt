/*
 * Holds a ticket code and expiry date; reading either before assignment throws.
 */
package com.ll100.leaf.model2

import java.util.Date

class Ticket: BaseModel() {
  lateinit var ticketCode: String
  lateinit var expiredOn: Date
}
