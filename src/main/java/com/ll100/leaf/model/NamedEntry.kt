/*
 * A model that carries an optional name and a required creation time.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.util.Date

class NamedEntry : BaseModel() {

    var name: String? = null
    lateinit var createdAt: Date
}
