/*
 * User subtype adding membership expiry; memberExpired is settable only inside this class.
 */
package com.ll100.leaf.model2

import java.util.Date

class MemberInfo: User() {
  var memberExpired: Boolean = false
    private set
  var memberExpiredOn: Date? = null
}
