// Stand-in for Matisse (not served): starts a selection for an activity and reads the picked
// image Uris out of MatisseActivity's result.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zhihu.matisse.ui.MatisseActivity

class Matisse private constructor(private val activity: Activity) {
  fun choose(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean): SelectionCreator =
    SelectionCreator(mimeTypes, mediaTypeExclusive)

  companion object {
    @JvmStatic
    fun from(activity: Activity): Matisse = Matisse(activity)

    @JvmStatic
    fun obtainResult(data: Intent?): List<Uri> =
      data?.getParcelableArrayListExtra<Uri>(MatisseActivity.EXTRA_RESULT_SELECTION) ?: emptyList()
  }
}
