/*
 * A list row holder that can also carry a nullable audio player and its control panel, both unset
 * until assigned.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer

class AudioViewHolder(view: View) : com.chad.library.adapter.base.BaseViewHolder(view), Mappable {
    var player: AudioPlayer? = null
    var audioControlPanelView: AudioControlPanelView? = null
}
