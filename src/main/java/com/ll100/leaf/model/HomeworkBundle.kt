/*
 * Pairs one courseware with its homework papers, which start as an empty list.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class HomeworkBundle : BaseModel() {
    lateinit var homework: Courseware
    var homeworkPapers: List<HomeworkPaper> = ArrayList()
}
