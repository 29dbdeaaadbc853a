/*
 * An immutable pair of a name and a count, which SubjectSummary lists.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class NameCount(val name: String, val count: Int) : BaseModel()
