package com.ll100.leaf.ui.teacher_cart

import android.view.View
import c.d.a.c.a.e_2
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer

/**
 * Holds an optional audio panel and player for one row. Both start as null and are only set once
 * assigned.
 */
class AudioControlHolderOne(view: View) : e_2(view), Mappable {
    var audioControlPanelView: AudioControlPanelView? = null
    var player: AudioPlayer? = null

}
