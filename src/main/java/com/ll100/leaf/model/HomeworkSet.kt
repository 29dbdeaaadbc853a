/*
 * Groups homework papers under a workathon and builds a homeworkId-keyed map of them on first use.
 * Later lookups and replacements go through that map.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class HomeworkSet : BaseModel() {

	lateinit var workathon: Workathon
	var homeworkPapers: MutableList<HomeworkPaper> = ArrayList()
	/**
	 * Stays null until first needed. Once built it is never rebuilt, so papers added to
	 * homeworkPapers afterwards are not found by lookups.
	 */
	private var homeworkPapersMapping: MutableMap<Long, HomeworkPaper>? = null
	var rowId: String? = null

	fun findHomeworkPaper(homeworkId: Long): HomeworkPaper? {
		prepareHomeworkPapersMapping()
		return homeworkPapersMapping?.get(homeworkId)
	}

	fun hasHomework(homeworkId: Long?): Boolean {
		return workathon.hasHomework(homeworkId)
	}

	fun prepareHomeworkPapersMapping() {
		if (homeworkPapersMapping != null) {
			return
		}

		homeworkPapersMapping = HashMap()
		for (i in this.homeworkPapers) {
			// If two papers share a homeworkId, the later one in list order wins.
			homeworkPapersMapping!![i.homeworkId] = i
		}
	}

	/**
	 * Changes only the map entry; the homeworkPapers list keeps its old element.
	 */
	fun updateHomeworkPaper(newHomeworkPaper: HomeworkPaper) {
		prepareHomeworkPapersMapping()
		homeworkPapersMapping!![newHomeworkPaper.homeworkId] = newHomeworkPaper
	}

}
