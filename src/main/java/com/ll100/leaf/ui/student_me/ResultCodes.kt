/*
 * Returns the platform's Activity.RESULT_OK, so callers compare against the standard success
 * value.
 */
package com.ll100.leaf.ui.student_me

import android.app.Activity

/**
 * The result code of the membership screens (a redeemed card); written from
 * SchoolMemberChargeActivity.
 */
object ResultCodes {
    fun successResultCode() = Activity.RESULT_OK
}
