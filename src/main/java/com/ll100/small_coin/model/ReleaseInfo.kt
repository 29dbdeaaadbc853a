/*
 * Holds a release's version, changelogs, publish date and download URL; all fields are lateinit
 * and must be set before being read.
 */
package com.ll100.small_coin.model

import java.io.Serializable
import java.util.Date

class ReleaseInfo : Mappable, Serializable {
    lateinit var version: String
    lateinit var changelogs: String
    lateinit var publishedOn: Date
    lateinit var downloadUrl: String
}
