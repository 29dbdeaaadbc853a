/*
 * Holds one item's status code, its answer data and error messages grouped under string keys.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class ItemResult : BaseModel() {
    var status = 0
    var data: AnswerInput? = null
    var errors: HashMap<String, List<String>>? = null
}
