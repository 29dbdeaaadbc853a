/*
 * Holds a name, a personal-purchase flag that defaults to false, an optional subscription URL and
 * a mutable map of event properties.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class PersonalPurchaseTracker : BaseModel(), HasEventProps {
    lateinit var name: String
    var allowPersonalPurchase: Boolean = false
    var membershipSubscriptionUrl: String? = null

    override var eventProps: MutableMap<String, Any> = HashMap()
}
