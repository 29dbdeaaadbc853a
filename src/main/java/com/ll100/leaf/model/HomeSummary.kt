package com.ll100.leaf.model

import com.google.gson.annotations.SerializedName
import com.ll100.leaf.model2.BaseModel
import java.util.Date

/**
 * Counts default to 0 and the primary fields to null, so an empty summary reads as nothing
 * pending.
 */
class HomeSummary : BaseModel(), HasEventProps {
    var primaryClazz: Student? = null
    var primarySchool: PersonalPurchaseTracker? = null
    var unreadedNoticesCount: Int = 0
    var unfinishedHomeworksCount: Int = 0
    override var eventProps: MutableMap<String, Any> = HashMap()

    // The membership as the server sends it on the summary (member_expired, member_expired_on);
    // a summary without it counts as expired, as Migrations writes it.
    @SerializedName("member_expired")
    var isMemberExpired: Boolean = true
    var memberExpiredOn: Date? = null

    // A student who never subscribed has no expiry date.
    val isNeverMemberSubscribed: Boolean
        get() = memberExpiredOn == null
}
