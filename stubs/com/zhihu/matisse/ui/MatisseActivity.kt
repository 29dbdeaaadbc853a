// Stand-in for Matisse's picker screen (not served): a plain activity that lets the system's
// content picker choose up to the set number of images of the set types, and returns their Uris
// the way Matisse does (Matisse.obtainResult reads them). Taking a photo is not offered.
package com.zhihu.matisse.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.zhihu.matisse.SelectionSpec

class MatisseActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    if (SelectionSpec.themeId != 0) setTheme(SelectionSpec.themeId)
    super.onCreate(savedInstanceState)
    if (savedInstanceState != null) return
    val types = SelectionSpec.mimeTypes.map { it.mimeTypeName }.toTypedArray()
    val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = if (types.size == 1) types[0] else "image/*"
      putExtra(Intent.EXTRA_MIME_TYPES, types)
      // The countable, capture, thumbnail scale and image engine settings are never read by this
      // screen, unlike Matisse's own picker.
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, SelectionSpec.maxSelectable > 1)
    }
    try {
      startActivityForResult(pick, REQUEST_PICK)
    } catch (e: ActivityNotFoundException) {
      setResult(RESULT_CANCELED)
      finish()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != REQUEST_PICK) return
    val uris = ArrayList<Uri>()
    val clip = data?.clipData
    if (clip != null) {
      for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
    } else {
      data?.data?.let { uris.add(it) }
    }
    if (resultCode != RESULT_OK || uris.isEmpty()) {
      setResult(RESULT_CANCELED)
    } else {
      // Picks beyond maxSelectable are dropped silently here, while Matisse's grid stops selection
      // at the limit.
      val picked = ArrayList(uris.take(SelectionSpec.maxSelectable))
      setResult(RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, picked))
    }
    finish()
  }

  companion object {
    const val EXTRA_RESULT_SELECTION = "extra_result_selection"
    private const val REQUEST_PICK = 1
  }
}
