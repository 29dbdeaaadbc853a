/*
 * Builds a vertical container, inset by 10 dp on each side, that holds one video player for a
 * question suite's media.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.LinearLayout
import cn.jzvd.JZDataSource
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.ll100.leaf.model.QuestionSuite
import org.jetbrains.anko.dip

class TestableVideoLayout(context: Context) : LinearLayout(context) {
    lateinit var jzVideoPlayerStandard: JzvdStd

    init {
        orientation = LinearLayout.VERTICAL
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(dip(10), 0, dip(10), 0)
        layoutParams = lp
    }

    fun setupVideo(suite: QuestionSuite, textWidth: Int) {
        jzVideoPlayerStandard = JzvdStd(context)
        // Sets a static player option, so it applies beyond this instance.
        Jzvd.VIDEO_IMAGE_DISPLAY_TYPE = 0
        // Height keeps a 16:9 ratio to textWidth; 720 gives 405 with integer division.
        val videoLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            textWidth * 9 / 16
        )
        jzVideoPlayerStandard.layoutParams = videoLp
        jzVideoPlayerStandard.setUp(JZDataSource(suite.mediaUrl), 0)
        addView(jzVideoPlayerStandard)
    }
}
