/*
 * User subscription; subscribed() is true only when isExpired is false and the current time is not
 * after expiredOn, with the exact expiry moment still counting.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.util.Date

class Subscription : BaseModel() {

  lateinit var expiredOn: Date
  lateinit var name: String
  var isExpired: Boolean = false
  var userId: Long = 0
  var ticketCodes: MutableList<String> = mutableListOf()

  fun subscribed(): Boolean = !isExpired && Date().compareTo(expiredOn) <= 0
}
