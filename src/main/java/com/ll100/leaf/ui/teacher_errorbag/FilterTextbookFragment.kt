/*
 * fetchTops loads the textbooks, and buildItems hangs each courseware under its textbook to make a
 * two-level tree. textbooks keeps the top rows apart from items, so selectedEntities sees every
 * textbook whether it is expanded or not.
 */
package com.ll100.leaf.ui.teacher_errorbag

import androidx.core.os.bundleOf
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.TextbookListRequest
import java.util.LinkedList

/**
 * The "辅导书" page of the courseware filter: the schoolbook's textbooks and their coursewares, as a
 * tree of rows to pick one from.
 */
@Version(R.layout.fragment_teacher_filter_courseware)
class FilterTextbookFragment : FilterPageFragment<Textbook>() {
    var textbook: Textbook? = null

    private val textbooks = LinkedList<TextbookItemEntity>()

    override fun onInitialize() {
        super.onInitialize()
        // A missing textbook argument leaves null, so no textbook row starts selected.
        textbook = arguments!!.getSerializable("textbook") as? Textbook
    }

    override fun fetchTops() = baseActivity().request(TextbookListRequest().apply {
        useTextbooksPath()
        setSchoolbookId(schoolbook.id)
    })

    /**
     * Each textbook holds the coursewares of its id. The rows of the selection passed in start
     * selected, matched by id.
     */
    override fun buildItems(tops: List<Textbook>, remoteCoursewares: List<Courseware2>) {
        // Cleared first so that a repeated build does not duplicate the textbooks.
        textbooks.clear()
        for (remoteTextbook in tops) {
            val textbookEntity = TextbookItemEntity(remoteTextbook, remoteTextbook.id == textbook?.id)
            // For a textbook with id 5, only coursewares whose textbookId is 5 go under it. A
            // courseware belongs to at most one textbook, and one whose textbookId matches no
            // textbook is not shown.
            remoteCoursewares.filter { it.textbookId == remoteTextbook.id }.forEach {
                textbookEntity.addSubItem(CoursewareItemEntity(it, it.id == courseware?.id))
            }
            textbooks.add(textbookEntity)
        }
        // items gets only the textbook rows; courseware rows join it when a textbook is expanded.
        items.clear()
        items.addAll(textbooks)
    }

    /**
     * The selected rows in tree order (a textbook, then its coursewares), shown or collapsed.
     */
    fun selectedEntities(): LinkedList<ItemEntity> {
        val entities = LinkedList<ItemEntity>()
        for (textbookEntity in textbooks) {
            if (textbookEntity.isSelected) entities.add(textbookEntity)
            entities.addAll(textbookEntity.subItems.orEmpty().filter { it.isSelected })
        }
        return entities
    }

    companion object {
        fun newInstance(schoolbook: Schoolbook, textbook: Textbook?, courseware: Courseware2?): FilterTextbookFragment {
            val fragment = FilterTextbookFragment()
            // These keys match the ones read back by onInitialize, here and in FilterPageFragment.
            fragment.arguments = bundleOf("schoolbook" to schoolbook, "textbook" to textbook, "courseware" to courseware)
            return fragment
        }
    }
}
