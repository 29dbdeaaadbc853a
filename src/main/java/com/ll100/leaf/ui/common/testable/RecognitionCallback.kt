package com.ll100.leaf.ui.common.testable

import d.a.e_2

interface RecognitionCallback {
    fun onRecordingChanged(recording: Boolean)

    fun onEnabledChanged(enabled: Boolean)

    /**
     * Returns an e_2 wrapping a String produced from the given text and phases.
     */
    fun evaluate(text: String, phases: List<Map<String, Any>>): e_2<String>
}
