/*
 * A count tied to a unit id and a unit module id.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class UnitSummary : BaseModel() {
    var unitId: Long = 0
    var unitModuleId: Long = 0
    var count: Int = 0
}
