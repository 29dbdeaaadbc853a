/*
 * Holds a teacher's points, primary school and teachership, plus counts of unconfirmed homeworks
 * and unread notices and a mutable event property map.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class TeacherExtra : BaseModel(), HasEventProps {
    override var eventProps: MutableMap<String, Any> = hashMapOf()
    var point: Int = 0
    var primarySchool: PersonalPurchaseTracker? = null
    var primaryTeachership: Teachership? = null
    var unconfirmedHomeworksCount: Int = 0
    var unreadedNoticesCount: Int = 0
}
