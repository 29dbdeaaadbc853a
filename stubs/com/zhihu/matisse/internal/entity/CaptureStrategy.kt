// Stand-in for Matisse's CaptureStrategy (not served): where a photo taken from the picker is
// stored and the FileProvider authority that shares it.
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String)
