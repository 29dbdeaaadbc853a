/*
 * Media source for one suite, kept as optional HTML and as parsed content nodes.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class SuiteMediaSource : BaseModel() {

	var suiteId: Long = 0
	var mediaSourceHtml: String? = null
	var formattedMediaSource: List<ContentNode> = ArrayList()

}
