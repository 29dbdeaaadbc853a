/*
 * Student profile holding membership expiry, unfinished homework and unread notice counts, and an
 * optional primary class.
 */
package com.ll100.leaf.model2

import java.util.Date

class Student: BaseModel() {
  var memberExpired: Boolean = false
    private set
  var memberExpiredOn: Date? = null
  var unfinishedHomeworksCount: Int = 0
  var unreadedNoticesCount: Int = 0
  var primaryClazz: Clazz? = null

  fun isMemberExpired(): Boolean {
    return memberExpired || Date().after(memberExpiredOn)
  }
}
