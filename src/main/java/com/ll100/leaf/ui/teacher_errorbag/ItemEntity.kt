package com.ll100.leaf.ui.teacher_errorbag

import com.ll100.leaf.ui.teacher_cart.Selectable

/**
 * A row of the courseware filter's pages: a unit module, a unit, a textbook or a courseware, told
 * apart by its item type. The rows are drawn and selected by the cart's CoursewareAdapter, whose
 * layouts are the filter's; FilterCoursewareActivity takes the selected ones of each kind.
 */
interface ItemEntity : Selectable
