/*
 * A list row holder with two mutable, nullable slots, an audio control panel view and an audio
 * player, both starting null.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer

class AudioControlHolderTwo(view: View) : BaseViewHolder(view), Mappable {
    var audioControlPanelView: AudioControlPanelView? = null
    var player: AudioPlayer? = null

}
