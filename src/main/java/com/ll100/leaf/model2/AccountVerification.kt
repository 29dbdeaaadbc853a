/*
 * Holds a token, an unconfirmed phone, and optional AccessToken and Session values.
 */
package com.ll100.leaf.model2

class AccountVerification: BaseModel() {
    lateinit var token: String
    var resetPassword: AccessToken? = null
    var smsConfirmation: Session? = null
    lateinit var unconfirmedPhone: String
}
