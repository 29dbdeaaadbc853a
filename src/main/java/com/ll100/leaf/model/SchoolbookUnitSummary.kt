/*
 * Groups a Schoolbook with its UnitGroup list and per-unit UnitSummary counts.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class SchoolbookUnitSummary : BaseModel() {
    lateinit var schoolbook: Schoolbook
    var unitModules: List<UnitGroup> = mutableListOf()
    var summary: List<UnitSummary> = mutableListOf()
}
