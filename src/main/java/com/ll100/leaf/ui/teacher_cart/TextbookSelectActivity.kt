/*
 * Lets the user pick one courseware for a schoolbook. The app loads the teachable textbooks, then
 * the coursewares for those textbooks, and builds a three-level list: grouping, then textbook,
 * then courseware. The courseware passed in starts checked. Textbooks without a grouping fall
 * under "拓展". On confirm the first checked courseware is returned together with the schoolbook.
 * setTextbooks must run before requestCoursewares, because that request reads the textbooks field.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.CoursewaresRequest
import com.ll100.leaf.client.TextbooksRequest
import com.ll100.leaf.model2.Courseware
import com.ll100.leaf.model2.Textbook
import com.ll100.leaf.model2.Textbook3
import com.ll100.leaf.model.Schoolbook
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList
import viewbinding.bindView
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.layout_courseware_selected)
class TextbookSelectActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Converted from the Schoolbook extra with toV2Schoolbook and sent back unchanged on confirm.
     */
    lateinit var schoolbook: Textbook3
    /**
     * The pre-selected courseware, or null when the extra is missing or of another type; it is
     * replaced by the user's pick on confirm.
     */
    var courseware: Courseware? = null
    val recyclerView: RecyclerView by bindView(R.id.recyclerview)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    lateinit var adapter: CoursewareAdapter

    private var textbooks: List<Textbook> = arrayListOf()
    private var coursewares: List<Courseware> = arrayListOf()
    private val items = LinkedList<Selectable>()
    /**
     * A flat list of every courseware row, so that confirming can find the checked one without
     * walking the tree.
     */
    private val coursewareItems = ArrayList<CoursewareItem>()

    /**
     * If several rows are checked, the earliest one in build order wins. If none is checked, the
     * result is null.
     */
    private fun pickSelectedCourseware(items: List<Selectable>): Courseware? {
        return (items.filter { it.getItemType() == CoursewareItem.coursewareType }
            .firstOrNull { it.isSelected } as? CoursewareItem)?.courseware
    }

    private fun buildGroups() {
        items.clear()
        coursewareItems.clear()
        // Notifies right after clearing so that the view stops showing rows that are no longer in
        // the list.
        adapter.notifyDataSetChanged()
        // LinkedHashMap keeps groups in the order they first appear. For example, the groupings
        // "A", null, "A" give "A" = [t1, t3] followed by "拓展" = [t2].
        val groups = LinkedHashMap<String, MutableList<Textbook>>()
        for (textbook in textbooks) {
            val key = textbook.grouping ?: "拓展"
            groups.getOrPut(key) { arrayListOf() }.add(textbook)
        }
        for ((grouping, books) in groups) {
            val groupItem = TextbookGroupItem(grouping to books, false)
            for (textbook in books) {
                val textbookItem = TextbookItem2(textbook, false)
                for (courseware in coursewares) {
                    // Coursewares are matched to textbooks by textbookId, so a courseware whose
                    // textbook is not in the list gets no row.
                    if (courseware.textbookId == textbook.id) {
                        val coursewareItem = CoursewareItem(courseware, this.courseware?.id == courseware.id)
                        coursewareItems.add(coursewareItem)
                        textbookItem.addSubItem(coursewareItem)
                    }
                }
                groupItem.addSubItem(textbookItem)
            }
            items.add(groupItem)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onRefresh() {
        // The requests run one after the other: flatMap stores the textbooks before
        // requestCoursewares builds its request from them. setTextbooks runs before observeOn, so
        // it is not moved onto the main thread.
        requestTextbooks()
            .flatMap {
                setTextbooks(it)
                requestCoursewares()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe({
                setCoursewares(it)
                // Runs on the main thread, so buildGroups can change items and notify the adapter.
                buildGroups()
            }, {
                showError(it)
            })
    }

    override fun onSessionReady(instanceState: Bundle?) {
        super.onSessionReady(instanceState)
        setStatusBarColor(Color.WHITE)
        setToolbarTitle("辅导书")
        schoolbook = (intent.getSerializableExtra("schoolbook") as Schoolbook).toV2Schoolbook()
        courseware = intent.getSerializableExtra("courseware") as? Courseware

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter is created once, before the first refresh, because buildGroups calls
        // notifyDataSetChanged on the lateinit field.
        adapter = CoursewareAdapter(items)
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setMenuAction("确认", View.OnClickListener {
            val intent = Intent()
            courseware = pickSelectedCourseware(coursewareItems)
            intent.putExtra("courseware", courseware as? Serializable)
            intent.putExtra("schoolbook", schoolbook as Serializable)

            // The result code is taken from CartFilterBySchoolbookActivity.requestCode.
            setResult(CartFilterBySchoolbookActivity.requestCode, intent)
            finish()
        })
    }

    fun requestTextbooks(): io.reactivex.Observable<ArrayList<Textbook>> {
        val request = TextbooksRequest()
        request.setPath()
        request.withSchoolbookId(schoolbook.id)
        request.withTeachableOnly()
        return request(request)
    }

    fun requestCoursewares(): io.reactivex.Observable<out List<Courseware>> {
        val request = CoursewaresRequest()
        request.setPath()
        request.withSchoolbook(schoolbook)
        // Sends a new mutable copy of all the loaded teachable textbooks, so coursewares are
        // requested only for those textbooks.
        request.withTextbooks(textbooks.toMutableList())

        return request(request)
    }

    fun setTextbooks(textbooks: List<Textbook>) {
        this.textbooks = textbooks
    }

    fun setCoursewares(coursewares: List<Courseware>) {
        this.coursewares = coursewares
    }
}
