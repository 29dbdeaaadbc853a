/*
 * Lets the user pick knowledge points for a schoolbook and returns the picked ones to the caller.
 * The app fetches a flat list of points, links each one under its parent by parentId, and then
 * builds a nested KnowledgeItem row for each point. A row starts checked when its point is in the
 * list passed in through the intent. roots holds the top-level points, items holds only the
 * top-level rows for the adapter, and knowledgeItems holds every row at every depth so that
 * confirming can read all checks. onSessionReady must set schoolbook before the first load,
 * because loadKnowledges reads it.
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
import com.ll100.leaf.model.KnowledgePoint as Knowledge
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.request.FetchKnowledgesRequest
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList
import viewbinding.bindView
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.activity_knowledge_select)
class KnowledgeSelectActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object KnowledgeSelectCompanion {
        /**
         * This code is passed to setResult when the user confirms, so the caller can recognise
         * this screen's result.
         */
        val resultCode = 105
    }

    lateinit var schoolbook: Schoolbook
    /**
     * Starts as the list from the "knowledges" extra and decides which rows start checked.
     * Matching uses contains, so it relies on Knowledge equality. On confirm the list is cleared
     * and refilled from the rows.
     */
    var selectedKnowledges: MutableList<Knowledge> = mutableListOf()
        private set
    var adapter: KnowledgeAdapter? = null
        private set
    val roots = arrayListOf<Knowledge>()
    /**
     * Holds only the top-level rows; deeper rows are reached through addSubItem on their parents.
     */
    val items = LinkedList<Selectable>()
    /**
     * Every row in depth-first order: a parent comes first, then all of its descendants, then the
     * next sibling.
     */
    private val knowledgeItems = ArrayList<KnowledgeItem>()

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    /**
     * Walks down the tree, giving each child a level one deeper than its parent. For example, a
     * root at level 1 has children at level 2 and grandchildren at level 3.
     */
    private fun addSubItems(knowledge: Knowledge, level: Int, parent: KnowledgeItem) {
        for (childKnowledge in knowledge.knowledges) {
            val child = KnowledgeItem(childKnowledge, selectedKnowledges.contains(childKnowledge), level + 1)
            knowledgeItems.add(child)
            parent.addSubItem(child)
            addSubItems(childKnowledge, level + 1, child)
        }
    }

    private fun buildItem(knowledge: Knowledge, level: Int): KnowledgeItem {
        val entity = KnowledgeItem(knowledge, selectedKnowledges.contains(knowledge), level)
        knowledgeItems.add(entity)
        addSubItems(knowledge, level, entity)
        return entity
    }

    fun loadKnowledges() {
        val request = FetchKnowledgesRequest()
        request.useKnowledgesPath()
        request.setSchoolbookId(schoolbook.id)

        // The map steps run on the main thread after observeOn, so the lists the adapter reads
        // change on the UI thread. doFinally stops the spinner whether the load succeeds or fails.
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                buildTree(it)
            }
            .doFinally {
                swipeRefreshLayout.isRefreshing = false
            }
            .map {
                items.clear()
                // Both lists are cleared so that a pull-to-refresh replaces the rows instead of
                // appending a second copy.
                knowledgeItems.clear()
                for (root in roots) {
                    val entity = buildItem(root, 1)
                    items.add(entity)
                }
            }
            .subscribe({
                setupAdapter()
            }, {
                showError(it)
            })
    }

    override fun onRefresh() {
        loadKnowledges()
    }

    override fun onSessionReady(instanceState: Bundle?) {
        super.onSessionReady(instanceState)
        setToolbarTitle("知识点")
        setStatusBarColor(Color.WHITE)

        // Both extras are required; a missing one makes the non-null cast fail.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        selectedKnowledges = intent.getSerializableExtra("knowledges") as MutableList<Knowledge>
        recyclerView.layoutManager = LinearLayoutManager(this)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so that the spinner and the first load start once the view is ready, rather than
        // during setup.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setMenuAction("确定", View.OnClickListener {
            // Every point counts, those under a collapsed parent too; before the first load ends
            // there are none, so an empty list is returned.
            setSelectedKnowledges(knowledgeItems)

            val intent = Intent()
            intent.putExtra("knowledges", selectedKnowledges as Serializable)
            setResult(resultCode, intent)
            finish()
        })
    }

    /**
     * Casts every selected entry to KnowledgeItem, so the list must hold only those. A null list
     * leaves the selection empty.
     */
    fun setSelectedKnowledges(items: List<Selectable>?) {
        selectedKnowledges.clear()
        items?.forEach { item ->
            when (item.isSelected) {
                true -> selectedKnowledges.add((item as KnowledgeItem).knowledge)
                false -> {}
            }
        }
    }

    // Attaches each knowledge to its parent and keeps the top-level ones as roots
    fun buildTree(knowledges: ArrayList<Knowledge>) {
        roots.clear()

        // Scans the whole list for each point, which is quadratic in its size. A parentId of 0
        // marks a root. For example, A(id 1, parent 0) and B(id 2, parent 1) give A.knowledges =
        // [B] and roots = [A].
        for (knowledge in knowledges) {
            for (k in knowledges) {
                if (k.parentId == knowledge.id) {
                    knowledge.knowledges.add(k)
                }
            }

            if (knowledge.parentId == 0L) {
                roots.add(knowledge)
            }
        }
    }

    fun setupAdapter() {
        // A new adapter is built on each load, wrapping the freshly rebuilt items list.
        adapter = KnowledgeAdapter(items)
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }
}
