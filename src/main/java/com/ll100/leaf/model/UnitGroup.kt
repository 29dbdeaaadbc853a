/*
 * Named group that holds unit tags and the Unit2 objects it contains.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class UnitGroup:BaseModel() {
    lateinit var name: String
    var unitTagList: List<String> = mutableListOf()
    var units: List<Unit2> = mutableListOf()
}
