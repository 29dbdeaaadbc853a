package com.ll100.leaf.ui.common.testable

import io.reactivex.Observable

interface RecognitionCallback {
    fun onRecordingChanged(recording: Boolean)

    fun onEnabledChanged(enabled: Boolean)

    /**
     * Returns an Observable wrapping a String produced from the given text and phases.
     */
    fun evaluate(text: String, phases: List<Map<String, Any>>): Observable<String>
}
