/*
 * Holds a user's profile and answers role and subscription questions from it. Role checks test the
 * runtime type of the lateinit user, which must be set before most methods here run, and equality
 * and hashing both rest on that user alone. Subscription checks find the first ticket whose code
 * matches and compare its expiry date with the current time.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.Province
import java.io.Serializable
import java.util.Date

open class UserProfile: BaseModel(), Serializable {
    lateinit var name: String
    var nickname: String? = null
    var phone: String? = null
    var phoneRequired: Boolean = false
    var avatarUrl: String? = null
    var lastPasswordChangedAt: Date? = null
    var primaryGrade: Grade2? = null
    var primaryCity: Province? = null
    var studentExtra: Student? = null
    var teacherExtra: UserProfile2? = null
    var channels: List<String> = ArrayList()
    var subscriptions: List<Ticket> = ArrayList()
    lateinit var user: User

    open fun isTeacher(): Boolean {
        return user is Teacher
    }

    open fun isStudent(): Boolean {
        return user is MemberInfo
    }

    /**
     * False when there is no student extra, no primary class, or that class's school does not
     * allow it.
     */
    fun allowPersonalPurchase(): Boolean {
        return studentExtra?.primaryClazz?.allowPersonalPurchase() ?: false
    }

    val student: MemberInfo?
        get() {
            return user as? MemberInfo
        }

    fun personalOrSchoolString(): String {
        return if (allowPersonalPurchase()) "请去家长端开通" else "尚未开通"
    }

    /**
     * Two profiles are equal when their users are equal, which keeps this consistent with hashCode
     * below.
     */
    override fun equals(other: Any?): Boolean {
        if (other is UserProfile) {
            return other.user == this.user
        }
        return super.equals(other)
    }

    // True while the subscription for the subject's ticket has not yet expired
    fun subscribed(subject: Subject?): Boolean {
        // Only the first subscription with a matching code counts; a null subject matches tickets
        // whose code is null.
        val subscription = subscriptions.firstOrNull { it.ticketCode == subject?.ticketCode }
        return subscription?.expiredOn?.let { Date() <= it } == true
    }

    /**
     * Calls exactly one callback: subscribed if the expiry is now or later, expired if it is past,
     * and unsubscribed when no ticket matches or it has no expiry date.
     */
    fun subscriptionJudge(subject: Subject?, subscribedCall: (() -> Unit), expiredCall: (() -> Unit), unsubscribedCall: (() -> Unit)) {
        val subscription = subscriptions.firstOrNull { it.ticketCode == subject?.ticketCode }
        val expiredOn = subscription?.expiredOn
        if (expiredOn != null) {
            if (Date() <= expiredOn) {
                subscribedCall()
            } else {
                expiredCall()
            }
        } else {
            return unsubscribedCall()
        }
    }

    fun subscribed(ticketCode: String?): Boolean {
        val subscription = subscriptions.firstOrNull { it.ticketCode == ticketCode }
        return subscription?.expiredOn?.let { Date() <= it } == true
    }

    fun subscriptionJudge(ticketCode: String?, subscribedCall: (() -> Unit), expiredCall: (() -> Unit), unsubscribedCall: (() -> Unit)) {
        val subscription = subscriptions.firstOrNull { it.ticketCode == ticketCode }
        val expiredOn = subscription?.expiredOn
        if (expiredOn != null) {
            if (Date() <= expiredOn) {
                subscribedCall()
            } else {
                expiredCall()
            }
        } else {
            return unsubscribedCall()
        }
    }

    open fun eventProps(): Map<String, Any?> {
        // The phone gets a +86 prefix, and a missing nickname or phone becomes an empty string, so
        // the map holds no nulls for them.
        return mutableMapOf("\$name" to name, "昵称" to (nickname ?: ""), "\$phone" to (if (phone != null) "+86$phone" else ""), "用户编号" to user.usercode)
    }

    val displayName: String
        get() = nickname ?: name

    override fun hashCode(): Int {
        return user.hashCode()
    }
}
