/*
 * Pairs a group label with its list of question categories.
 */
package com.ll100.leaf.model

class QuestionCategoryGroup(val group: String, val categories: List<QuestionCategory>) {
}
