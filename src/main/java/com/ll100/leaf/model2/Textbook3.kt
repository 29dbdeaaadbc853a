/*
 * Holds one textbook's grade, edition, series, volume, subject and cover, and derives from them a
 * display name, a cache key, analytics properties and a Schoolbook copy. The lateinit fields must
 * be set before any of these are used, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.Schoolbook
import java.io.Serializable

class Textbook3: BaseModel(), Serializable {
    var gradeCode: String? = null
    lateinit var edition: Grade
    lateinit var series: String
    lateinit var volumeName: String
    lateinit var subject: Subject
    lateinit var coverUrl: String

    val fullname
        get() = java.lang.String.format("%s %s", series, volumeName)

    fun toV3(): Schoolbook {
        val schoolbook = Schoolbook()
        schoolbook.id = this.id
        schoolbook.volumeName = this.volumeName
        schoolbook.coverUrl = this.coverUrl
        schoolbook.gradeCode = this.gradeCode
        // series, not edition, fills editionName.
        schoolbook.editionName = this.series
        schoolbook.subjectCode = this.subject.code
        schoolbook.subjectName = this.subject.name
        schoolbook.subjectId = this.subject.id
        return schoolbook
    }

    fun toCacheKey(): String {
        // Subject id 3 and textbook id 42 give SUBJECT-3-schoolbook-42.
        return "SUBJECT-${this.subject.id}-schoolbook-${this.id}"
    }

    fun eventProps(): MutableMap<String, Any> {
        return mutableMapOf(
            Pair("学科", this.subject.name),
            Pair("教材", this.series),
            Pair("教科书", this.fullname)
        )
    }
}
