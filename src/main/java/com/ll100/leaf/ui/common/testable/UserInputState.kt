/*
 * Tracks an answer record's upload status and links to a later state, so resolve can skip past
 * records awaiting retry.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerRecord
import java.util.Date

class UserInputState(val userInput: AnswerRecord) {
    val questionInputId: Long
        get() = userInput.questionInputId

    val revision: Int
        get() = userInput.revision

    var next: UserInputState? = null

    var status = UploadStatus.pending

    // Follows the next state while this one is marked for retry
    fun resolve(): UserInputState {
        // Stops at this state if the next one is still pending; for example, retry followed by
        // uploaded resolves to the uploaded one.
        return if (status == UploadStatus.retry && this.next != null && this.next?.status != UploadStatus.pending) {
            this.next!!.resolve()
        } else {
            this
        }
    }

    fun recordUploadTime(createdAt: Date) {
    }

    fun recordError(exp: Throwable) {

    }

    enum class UploadStatus {
        pending, uploading, uploaded, failed, retry
    }
}
