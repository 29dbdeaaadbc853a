// Stand-in for Matisse's MimeType (not served): the image types the picker may offer.
package com.zhihu.matisse

import java.util.EnumSet

enum class MimeType(val mimeTypeName: String) {
  JPEG("image/jpeg"),
  PNG("image/png"),
  GIF("image/gif"),
  BMP("image/x-ms-bmp"),
  WEBP("image/webp");

  companion object {
    @JvmStatic
    fun ofImage(): Set<MimeType> = EnumSet.of(JPEG, PNG, GIF, BMP, WEBP)
  }
}
