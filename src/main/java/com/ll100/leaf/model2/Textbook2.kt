/*
 * Textbook with a name, its units, unit tags and an errorbag question count.
 */
package com.ll100.leaf.model2

class Textbook2 : BaseModel() {
    var errorbagQuestionsCount: Int = 0
    lateinit var name: String
    var units: List<Unit2> = arrayListOf()
    var unitTagList: List<String> = arrayListOf()
}
