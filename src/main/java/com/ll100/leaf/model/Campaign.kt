/*
 * Holds a campaign's title and its begin and end dates, all lateinit.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.util.Date

class Campaign : BaseModel() {
    lateinit var title: String
    lateinit var beginAt: Date
    lateinit var endAt: Date
}
