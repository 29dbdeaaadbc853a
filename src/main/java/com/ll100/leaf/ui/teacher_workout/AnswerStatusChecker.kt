/*
 * Reports whether the host's question model is finished, and treats a missing model as not
 * finished.
 */
package com.ll100.leaf.ui.teacher_workout

class AnswerStatusChecker(
    private val provider: DialogHost
) {

    val isFinished: Boolean get () {
        return provider.questionModel?.isFinished == true
    }
    val isNotFinished: Boolean get () {
        return !isFinished
    }
}
