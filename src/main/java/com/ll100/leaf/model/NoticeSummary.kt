/*
 * Pairs a notice head Article2 with a read flag that starts false.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class NoticeSummary : BaseModel() {
    lateinit var noticeHead: Article2
    var readed: Boolean = false
}
