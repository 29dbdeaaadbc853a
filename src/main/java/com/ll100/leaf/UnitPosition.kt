/*
 * Holds a schoolbook, unit module and unit id together as one model.
 */
package com.ll100.leaf

import com.ll100.leaf.model2.BaseModel

class UnitPosition(val schoolbookId: Long, val unitModuleId: Long, val unitId: Long) : BaseModel()
