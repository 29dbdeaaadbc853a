/*
 * Wraps an optional homework paper so it can be handled as a model item.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class HomeworkPaperItem(var homeworkPaper: HomeworkPaper?): BaseModel() {
}
