// Stand-in for Xiaomi push's MiPushCommandMessage (not served; vendor SDK): the answer to a command
// such as "register", with its arguments (the registration id) and result code (0 is success).
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushCommandMessage(val command: String, val commandArguments: List<String>, val resultCode: Long) : Serializable
