/*
 * Holds one page of HomeworkSet items with limit, offset, total count and an extra map that two
 * helpers read counts from.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class PagedResponse : BaseModel() {
    var limit: Int = 0
    var offset: Int = 0
    var totalCount: Int = 0

    var list: List<HomeworkSet> = arrayListOf()
    var extra: Map<String, Any> = hashMapOf()

    fun unfinishedHomeworkPapersCount(): Int {
        // A missing or null key gives 0, and a parsed 3.0 becomes 3.
        return (extra["unfinished_homework_papers_count"] as Number? ?: 0).toInt()
    }

    fun unrevisedHomeworkPapersCount(): Int {
        return (extra["unrevised_homework_papers_count"] as Number? ?: 0).toInt()
    }
}
