package com.ll100.leaf.ui.student_workout

import org.greenrobot.eventbus.EventBus

/**
 * Reads the finished state from the holder's current workout on each access and does not cache it.
 */
class WorkoutStatusHelper(private val provider: HomeworkHolder) {
    /**
     * A missing workout counts as not finished.
     */
    val isFinished: Boolean
        get() = provider.homeworkPaper?.isFinished ?: false

    val isNotFinished: Boolean
        get() = !isFinished

    /**
     * Posts the current workout as read at call time; does nothing when there is none.
     */
    fun postFinishedStudentWorkout() {
        val studentWorkout = provider.homeworkPaper ?: return
        EventBus.getDefault().post(studentWorkout)
    }
}
