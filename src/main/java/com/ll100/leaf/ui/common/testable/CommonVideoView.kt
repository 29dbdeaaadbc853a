/*
 * Wraps a JzvdStd player in an inflated layout, sizes it to a 16:9 frame across the screen width,
 * and then loads a URL into it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import cn.jzvd.JzvdStd
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.DimensionUtils
import org.jetbrains.anko.dip
import viewbinding.bindView

class CommonVideoView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
  val videoView by bindView<JzvdStd>(R.id.video_view)

  init {
    LayoutInflater.from(context).inflate(R.layout.common_video_view, this)
  }

  fun playMedia(mediaUrl: String) {

    // This is a static field on Jzvd, so setting it affects every Jzvd player in the process.
    cn.jzvd.Jzvd.VIDEO_IMAGE_DISPLAY_TYPE = 0
    // 设置视频比例
    val screenWidth = DimensionUtils.screenWidth(context)
    // Width is the screen width minus 20dp. For example, 1080 px at 3x density gives (1080 - 60) *
    // 9 / 16 = 573 after integer division.
    val videoHeight = (screenWidth - context.dip(20)) * 9 / 16
    // -1 is MATCH_PARENT for the width.
    val params = LayoutParams(-1, videoHeight)
    videoView.layoutParams = params

    videoView.setUp(cn.jzvd.JZDataSource(mediaUrl), 0)

  }
}
