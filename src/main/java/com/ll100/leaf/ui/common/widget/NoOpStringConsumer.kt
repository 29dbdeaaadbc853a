/*
 * A string consumer that ignores its value, for results needing no handling.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.functions.Consumer

internal object NoOpStringConsumer : Consumer<String> {
    override fun accept(v: String) {
    }
}
