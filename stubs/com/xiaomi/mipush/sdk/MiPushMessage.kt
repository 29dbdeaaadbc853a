// Stand-in for Xiaomi push's MiPushMessage (not served; vendor SDK): a push message and its
// content.
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushMessage(var content: String? = null) : Serializable
