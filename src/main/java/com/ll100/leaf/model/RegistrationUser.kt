/*
 * Registration reply model that is Serializable, so it can be put into an Intent or Bundle. Its
 * two fields may be null, while the nested confirmation's fields are lateinit.
 */
package com.ll100.leaf.model

import java.io.Serializable

/**
 * A registration not yet confirmed: the phone it is for, and the SMS confirmation that is to be
 * sent to it. Written from RegistrationActivity, with only what it reads.
 */
class RegistrationUser : Serializable {
  var unconfirmedPhone: String? = null
  var smsConfirmation: SmsConfirmation? = null

  class SmsConfirmation : Serializable {
    lateinit var phone: String
    lateinit var type: String
  }
}
