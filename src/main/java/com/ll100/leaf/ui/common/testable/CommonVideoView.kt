package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import cn.jzvd.JzvdStd
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.DimensionUtils

class CommonVideoView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
  val videoView by e.a_2.e<JzvdStd>(this, R.id.video_view)

  init {
    LayoutInflater.from(context).inflate(R.layout.common_video_view, this)
  }

  fun playMedia(mediaUrl: String) {

    cn.jzvd.y.O = 0
    // 设置视频比例
    val screenWidth = DimensionUtils.screenWidth(context)
    // Width minus 20 dp, at a 16:9 ratio; e.g. 1080 px width with 20 dp = 60 px gives (1020 × 9) /
    // 16 = 573 px, truncated.
    val videoHeight = (screenWidth - org.jetbrains.anko.b_2.b(context, 20)) * 9 / 16
    val params = LayoutParams(-1, videoHeight)
    videoView.layoutParams = params

    videoView.H(cn.jzvd.u(mediaUrl), 0)

  }
}
