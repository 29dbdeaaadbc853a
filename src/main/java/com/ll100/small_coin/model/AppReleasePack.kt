/*
 * Holds a must-upgrade flag, an optional latest download URL and a list of ReleaseInfo entries.
 */
package com.ll100.small_coin.model

import java.io.Serializable

class AppReleasePack : Mappable, Serializable {
    var mustUpgrade: Boolean = false
    var latestDownloadUrl: String? = null
    var newReleases: List<ReleaseInfo> = arrayListOf()
}
