/*
 * Holds a class's school, name, grade code and textbook lists, and answers textbook lookups and a
 * purchase check that defers to its school.
 */
package com.ll100.leaf.model2

import java.io.Serializable

class Clazz: BaseModel(), Serializable {
    lateinit var school: Publisher
    var studentshipsCount: Int = 0
    lateinit var fullname: String
    var editions: List<Grade> = ArrayList()
    var schoolbooks: List<Textbook3> = ArrayList()
    lateinit var gradeCode: String

    fun allowPersonalPurchase(): Boolean {
        return school.allowPersonalPurchase
    }

    fun findSchoolbook(subject: Subject?): Textbook3? {
        return schoolbooks.firstOrNull { it.subject == subject }
    }

    /**
     * Matches by subject id rather than by subject equality; the first match wins, or null if
     * none.
     */
    fun findSchoolbook(id: Long?): Textbook3? {
        return schoolbooks.firstOrNull { it.subject.id == id }
    }

    open fun eventProps(): Map<String, Any?> {
        // Reads the lateinit school and fullname, so both must be set before this is called.
        return mutableMapOf("区域" to school.region.joinToString(" / "), "学校" to school.name, "班级" to fullname)
    }

}
