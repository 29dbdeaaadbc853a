/*
 * Groups a Schoolbook with its textbooks and CoursewareStat summary entries.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class SchoolbookTextbooks : BaseModel() {

    lateinit var schoolbook: Schoolbook
    var textbooks: List<Textbook> = mutableListOf()
    var summary: List<CoursewareStat> = mutableListOf()

}
