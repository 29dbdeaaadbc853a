/*
 * Pairs an optional row id with a list of items of any type.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class RowData<T>(var rowId: String?, var data: ArrayList<T>): BaseModel() {}
