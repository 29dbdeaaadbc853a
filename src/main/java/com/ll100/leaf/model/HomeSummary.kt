package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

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
}
