/*
 * Orders answer inputs by ascending questionInputId; each item is cast to AnswerInput, so any
 * other type throws ClassCastException.
 */
package com.ll100.leaf.ui.teacher_homework

import com.ll100.leaf.model.AnswerInput
import java.util.Comparator
import kotlin.comparisons.compareValues

class QuestionInputComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
            compareValues((o1 as AnswerInput).questionInputId, (o2 as AnswerInput).questionInputId)
}
