/*
 * Holds one file URL, which must be assigned before it is read.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class FileReference : BaseModel() {
    lateinit var fileUrl: String
}
