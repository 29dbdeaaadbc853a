/*
 * Exposes an optional HomeworkPaper to whatever implements this host contract.
 */
package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.model.HomeworkPaper

interface DialogHost {
    val questionModel: HomeworkPaper?
}
