package com.ll100.leaf.ui.teacher_errorbag

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.TextbookListRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.teacher_cart.CoursewareAdapter
import com.ll100.leaf.ui.teacher_cart.Selectable
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import java.util.LinkedList

/**
 * The "辅导书" page of the courseware filter: the schoolbook's textbooks and their coursewares, as a
 * tree of rows to pick one from.
 */
@Version(R.layout.fragment_teacher_filter_courseware)
class FilterTextbookFragment : BaseFragment() {
    val recyclerView: RecyclerView by bindView(R.id.recycler)

    lateinit var schoolbook: Schoolbook
    var textbook: Textbook? = null
    var courseware: Courseware2? = null

    // The top-level rows; the adapter's list also holds the rows of expanded textbooks.
    private val textbooks = LinkedList<TextbookItemEntity>()
    private val items = LinkedList<Selectable>()
    lateinit var adapter: CoursewareAdapter

    override fun onInitialize() {
        super.onInitialize()
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        textbook = arguments!!.getSerializable("textbook") as? Textbook
        courseware = arguments!!.getSerializable("courseware") as? Courseware2
    }

    override fun onViewReady() {
        super.onViewReady()
        recyclerView.layoutManager = LinearLayoutManager(baseActivity())
        adapter = CoursewareAdapter(items)
        recyclerView.adapter = adapter

        val textbooksRequest = TextbookListRequest().apply {
            useTextbooksPath()
            setSchoolbookId(schoolbook.id)
        }
        val coursewaresRequest = CoursewareListRequest().apply {
            setPath()
            setSchoolbookId(schoolbook.id)
        }
        baseActivity().request(textbooksRequest)
            .flatMap { remoteTextbooks -> baseActivity().request(coursewaresRequest).map { remoteTextbooks to it } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (remoteTextbooks, remoteCoursewares) ->
                buildItems(remoteTextbooks, remoteCoursewares)
            }, { e ->
                baseActivity().showError(e)
            })
    }

    /**
     * Each textbook holds the coursewares of its id. The rows of the selection passed in start
     * selected, matched by id.
     */
    private fun buildItems(remoteTextbooks: List<Textbook>, remoteCoursewares: List<Courseware2>) {
        textbooks.clear()
        for (remoteTextbook in remoteTextbooks) {
            val textbookEntity = TextbookItemEntity(remoteTextbook, remoteTextbook.id == textbook?.id)
            remoteCoursewares.filter { it.textbookId == remoteTextbook.id }.forEach {
                textbookEntity.addSubItem(CoursewareItemEntity(it, it.id == courseware?.id))
            }
            textbooks.add(textbookEntity)
        }
        items.clear()
        items.addAll(textbooks)
        adapter.notifyDataSetChanged()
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
            fragment.arguments = bundleOf("schoolbook" to schoolbook, "textbook" to textbook, "courseware" to courseware)
            return fragment
        }
    }
}
