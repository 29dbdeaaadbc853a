/*
 * Holds a user's points, unread notice count, and primary teachership and clazz.
 */
package com.ll100.leaf.model2

import java.io.Serializable
import java.util.HashMap

class UserProfile2: BaseModel(), Serializable {
    var point: Int = 0
    var primaryTeachership: Teachership? = null
    var primaryClazz: Clazz? = null
    var unreadedNoticesCount: Int = 0

    /**
     * Returns the primary teachership's subject name under one key, or an empty map when none is
     * set.
     */
    fun eventProps(): Map<String, Any?> {
        if (primaryTeachership != null) {
            return mutableMapOf("教授学科" to primaryTeachership!!.subject.name)
        } else {
            return HashMap()
        }
    }

}
