// Stand-in for vivo push's UPSNotificationMessage (not served; vendor SDK): a notification message
// and its content.
package com.vivo.push.model

import java.io.Serializable

class UPSNotificationMessage(var content: String? = null) : Serializable
