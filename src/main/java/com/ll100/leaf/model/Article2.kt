/*
 * Open base model for published articles. It holds category, title, publisher and publish date, an
 * optional url, and a modal flag that starts false.
 */
package com.ll100.leaf.model

import java.util.Date

import com.ll100.leaf.model2.BaseModel

open class Article2 : BaseModel() {

	lateinit var category: String
	lateinit var categoryText: String
	lateinit var title: String
	lateinit var publisherName: String
	lateinit var publishedAt: Date
	var url: String? = null
	var modal: Boolean = false

}
