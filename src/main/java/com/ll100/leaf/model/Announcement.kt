/*
 * An Article2 that adds body text, and whose isExpired checks whether expiredAt is earlier than
 * the current time.
 */
package com.ll100.leaf.model

import java.util.Date

import org.joda.time.DateTime

class Announcement : Article2() {

    lateinit var content: String
	lateinit var expiredAt: Date

    val isExpired: Boolean
        get() = DateTime(expiredAt).isBeforeNow
}
