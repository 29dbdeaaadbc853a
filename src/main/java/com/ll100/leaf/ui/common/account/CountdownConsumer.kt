/*
 * Labels the SMS button with the seconds left, counting down from 60.
 */
package com.ll100.leaf.ui.common.account

import android.widget.Button
import io.reactivex.functions.Consumer

internal class CountdownConsumer(val button: Button): Consumer<Long> {
    override fun accept(l: Long) {
        // Tick 0 shows 60 and tick 10 shows 50.
        button.text = "\u91cd\u65b0\u53d1\u9001(${60-l})"
    }
}
