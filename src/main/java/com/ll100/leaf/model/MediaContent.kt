/*
 * Contract for content that can be mapped and serialized and has an optional media URL plus
 * required HTML content.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.Mappable
import java.io.Serializable

interface MediaContent: Mappable, Serializable {
  val mediaUrl: String?
  val contentHtml: String
}
