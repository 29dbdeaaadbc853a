/*
 * Lets the user pick a question category for a schoolbook and returns the choice through the
 * activity result. When the session is ready, it reads the schoolbook and an optional preselected
 * category from the intent, builds the adapter over the shared items list and starts a first
 * refresh. Each refresh fetches the schoolbook's categories and rebuilds items as group headers,
 * each followed by its categories. Choosing a row puts it in the "category" extra, while the menu
 * action returns an intent without that extra.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.request.SchoolbookQuestionCategoryListRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import java.util.LinkedList

@Version(value = R.layout.activity_teacher_filter_category)
class FilterCategoryActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    val titleTextView: TextView by bindView(R.id.toolbar_title)

    val recyclerView: RecyclerView by bindView(R.id.recycler)

    private var category: QuestionCategory? = null
    val items = LinkedList<ErrorbagCategoryItem>()
    lateinit var adapter: FilterCategoryAdapter
    lateinit var schoolbook: Schoolbook

    override fun onRefresh() {
        val request = SchoolbookQuestionCategoryListRequest()
        request.prepare()
        request.setSchoolbook(schoolbook)

        // The list is only changed on the main thread, and doFinally stops the spinner after both
        // success and error.
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ categories ->
                // Group categories by their group name, in the order they first appear
                val categoryGroups = mutableMapOf<String, MutableList<QuestionCategory>>()
                // mutableMapOf keeps insertion order, so groups appear in the order of their first
                // category: for example, A1, B1, A2 become header A, A1, A2, then header B, B1.
                for (c in categories) {
                    val categoryGroup = categoryGroups[c.group] ?: mutableListOf()
                    categoryGroups[c.group] = categoryGroup
                    categoryGroups[c.group]!!.add(c)
                }
                this.items.clear()
                for ((g, cs) in categoryGroups) {
                    this.items.add(ErrorbagCategoryItem(true, g))
                    for (c in cs) {
                        this.items.add(ErrorbagCategoryItem(c))
                    }
                }
                adapter.notifyDataSetChanged()
            }, { error ->
                this.showError(error)
            })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The schoolbook extra is required, because a missing one makes this cast throw, while
        // category uses a safe cast and may be null.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        category = intent.getSerializableExtra("category") as? QuestionCategory

        titleTextView.text = "题型"
        setMenuAction("全部题型") {
            val intent = Intent()
            setResult(0, intent)
            finish()
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FilterCategoryAdapter(this.items, category) {
            val intent = Intent()
            intent.putExtra("category", it)
            setResult(0, intent)
            finish()
        }
        recyclerView.adapter = adapter
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the layout is attached, so the refresh spinner can
        // show.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            this.onRefresh()
        }
    }
}
