/*
 * Describes a schoolbook by edition, volume, grade, semester and subject, and derives a display
 * name and a cache key from these fields. It also copies them into a Textbook3 with a nested
 * Subject. The lateinit strings must be set before fullname or toV2Schoolbook is read, or Kotlin
 * throws UninitializedPropertyAccessException.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import com.ll100.leaf.model2.Subject
import com.ll100.leaf.model2.Textbook3

class Schoolbook : BaseModel(), HasEventProps {
    override var eventProps: MutableMap<String, Any> = hashMapOf()
    lateinit var coverUrl: String
    lateinit var editionName: String
    var gradeCode: String? = null
    var gradeName: String? = null
    var semester: String? = null
    var semesterName: String? = null
    /**
     * Defaults to english when the data never sets it.
     */
    var subjectCode: String = "english"
    var subjectId: Long = 0L
    lateinit var subjectName: String
    lateinit var volumeName: String

    val fullname: String
        get() {
            return "${editionName} ${volumeName}"
        }

    fun toCacheKey(): String {
        // subjectId 2 and id 15 give SUBJECT-2-schoolbook-15, and an unset subjectId gives
        // SUBJECT-0 as the prefix.
        return "SUBJECT-${subjectId}-schoolbook-${id}"
    }

    fun toV2Schoolbook() : Textbook3 {
        return Textbook3().apply {
            id = this@Schoolbook.id
            volumeName = this@Schoolbook.volumeName
            coverUrl = this@Schoolbook.coverUrl
            gradeCode = this@Schoolbook.gradeCode
            // editionName becomes the Textbook3 series.
            series = editionName
            subject = Subject().apply {
                id = subjectId
                name = subjectName
                code = subjectCode
            }
        }
    }
}
