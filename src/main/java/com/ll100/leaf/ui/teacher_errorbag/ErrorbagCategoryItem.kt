/*
 * A sectioned list entry that is either a header row made from a title string or a row wrapping
 * one question category.
 */
package com.ll100.leaf.ui.teacher_errorbag

import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model2.Mappable

class ErrorbagCategoryItem : com.chad.library.adapter.base.entity.SectionEntity<QuestionCategory>, Mappable {
    constructor(isHeader: Boolean, header: String?) : super(isHeader, header)

    constructor(category: QuestionCategory) : super(category)
}
