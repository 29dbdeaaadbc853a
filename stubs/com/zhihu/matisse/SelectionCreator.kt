// Stand-in for Matisse's SelectionCreator (not served): records how the next MatisseActivity picks
// (types, count, capture, theme, engine); the app then starts MatisseActivity itself.
package com.zhihu.matisse

import com.zhihu.matisse.engine.ImageEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

class SelectionCreator internal constructor(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean) {
  init {
    SelectionSpec.reset(mimeTypes, mediaTypeExclusive)
  }

  fun countable(countable: Boolean): SelectionCreator = apply { SelectionSpec.countable = countable }

  fun capture(enable: Boolean): SelectionCreator = apply { SelectionSpec.capture = enable }

  fun autoHideToolbarOnSingleTap(enable: Boolean): SelectionCreator = apply { SelectionSpec.autoHideToolbar = enable }

  fun captureStrategy(captureStrategy: CaptureStrategy): SelectionCreator = apply { SelectionSpec.captureStrategy = captureStrategy }

  /**
   * Values below 1 become 1 here; Matisse throws IllegalArgumentException for them.
   */
  fun maxSelectable(maxSelectable: Int): SelectionCreator = apply { SelectionSpec.maxSelectable = maxOf(1, maxSelectable) }

  /**
   * No range check here; Matisse throws unless the scale is above 0 and at most 1.
   */
  fun thumbnailScale(scale: Float): SelectionCreator = apply { SelectionSpec.thumbnailScale = scale }

  fun theme(themeId: Int): SelectionCreator = apply { SelectionSpec.themeId = themeId }

  fun imageEngine(imageEngine: ImageEngine): SelectionCreator = apply { SelectionSpec.imageEngine = imageEngine }
}

/** The settings of the current pick, read by MatisseActivity. */
internal object SelectionSpec {
  var mimeTypes: Set<MimeType> = MimeType.ofImage()
  var mediaTypeExclusive = true
  var countable = false
  var capture = false
  var autoHideToolbar = false
  var captureStrategy: CaptureStrategy? = null
  var maxSelectable = 1
  var thumbnailScale = 0.5f
  var themeId = 0
  var imageEngine: ImageEngine? = null

  fun reset(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean) {
    this.mimeTypes = mimeTypes
    this.mediaTypeExclusive = mediaTypeExclusive
    countable = false
    capture = false
    autoHideToolbar = false
    captureStrategy = null
    maxSelectable = 1
    thumbnailScale = 0.5f
    themeId = 0
    imageEngine = null
  }
}
