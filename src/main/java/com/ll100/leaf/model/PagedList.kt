/*
 * One page of workathon rows, with limit, offset, total and a loosely typed extra map.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class PagedList : BaseModel() {

	var limit: Int = 0
	var offset: Int = 0
	var totalCount: Int = 0
	var list: List<WorkathonRow> = ArrayList()
	var extra: Map<String, Any> = hashMapOf()

	/**
	 * Accepts any Number under this key; if the key is missing it returns 0.
	 */
	fun unconfirmedHomeworksCount(): Int =
		(extra["unconfirmed_homeworks_count"] as Number?)?.toInt() ?: 0
}
