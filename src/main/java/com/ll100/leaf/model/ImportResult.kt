/*
 * Holds counts of successful and failed items along with each item's own result.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class ImportResult : BaseModel() {
    var successCount = 0
    var errorsCount = 0
    var result: List<ItemResult> = ArrayList()
}
