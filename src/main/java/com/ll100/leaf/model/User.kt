/*
 * Models an account with profile fields, optional student and teacher extras, and subscriptions.
 * Name, gender, role and membership checks are derived from these. Each role follows only from
 * whether its extra is non-null, so both can be true. Membership checks compare expiredOn with the
 * time of the call.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.util.Date

class User: BaseModel(), HasEventProps {
    override var eventProps: MutableMap<String, Any> = hashMapOf()
    var avatarUrl: String? = null
    lateinit var gender: String
    lateinit var genderText: String
    lateinit var name: String
    var nickname: String? = null
    var phone: String? = null
    var phoneRequired: Boolean = false
    var primaryCity: Province? = null
    var primaryGrade: GradeOption? = null
    var revision: String? = null
    var studentExtra: HomeSummary? = null
    var teacherExtra: TeacherExtra? = null
    var userId: Long = 0
    lateinit var usercode: String

    var channels: List<String> = arrayListOf()
    var subscriptions: List<Subscription> = arrayListOf()

    fun allowPersonalPurchase(): Boolean {
        // Gives false when there is no student extra, no primary school, or a null flag.
        return studentExtra?.primarySchool?.allowPersonalPurchase ?: false
    }

    val displayName: String
        get() = nickname ?: name

    val isFemale: Boolean
        get() {
            return gender == "female"
        }
    val isMale: Boolean
        get() = gender == "male"

    val isMemberExpired: Boolean
        get() {
            // A user with no subscriptions counts as expired.
            if (subscriptions.isEmpty()) {
                return true
            }
            // Expired only if every subscription is both past expiredOn and has isExpired set.
            return subscriptions.all { Date() > it.expiredOn && it.isExpired }
        }

    // 是否是学生
    val isStudent: Boolean get() {
        return studentExtra != null
    }

    // 是否是老师
    val isTeacher: Boolean get() {
        return teacherExtra != null
    }

    fun subscribed(ticketCode: String?): Boolean {
        // A null ticket code always passes. Otherwise only the first subscription that lists the
        // code is checked, and it passes while now is on or before its expiredOn, whatever
        // isExpired says. When no subscription lists the code, the result is false.
        return ticketCode == null || subscriptions.find { it.ticketCodes.contains(ticketCode) }?.expiredOn?.let { Date() <= it } ?: false
    }
}
