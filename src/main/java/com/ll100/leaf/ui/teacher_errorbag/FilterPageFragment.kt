/*
 * onInitialize reads schoolbook and courseware from the arguments. onViewReady wires the adapter
 * to items, fetches the tops and then the coursewares, hands both to the subclass's buildItems and
 * refreshes the list. Subclasses decide the tree's shape, while this class does the loading.
 */
package com.ll100.leaf.ui.teacher_errorbag

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.teacher_cart.CoursewareAdapter
import com.ll100.leaf.ui.teacher_cart.Selectable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import java.util.LinkedList

/**
 * A page of the courseware filter: the page's top-level rows of the schoolbook with the
 * schoolbook's coursewares under them, as a tree of rows drawn and selected by the cart's
 * CoursewareAdapter.
 */
abstract class FilterPageFragment<T> : BaseFragment() {
    val recyclerView: RecyclerView by bindView(R.id.recycler)

    lateinit var schoolbook: Schoolbook
    var courseware: Courseware2? = null

    // The adapter's list: the top-level rows and the rows of the expanded ones.
    protected val items = LinkedList<Selectable>()
    lateinit var adapter: CoursewareAdapter

    override fun onInitialize() {
        super.onInitialize()
        // A hard cast: the schoolbook argument must be present, unlike the optional courseware.
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        courseware = arguments!!.getSerializable("courseware") as? Courseware2
    }

    /** The records of the page's top-level rows. */
    abstract fun fetchTops(): Observable<ArrayList<T>>

    /** Puts the page's top-level rows, with the coursewares under them, into the items. */
    abstract fun buildItems(tops: List<T>, remoteCoursewares: List<Courseware2>)

    override fun onViewReady() {
        super.onViewReady()
        recyclerView.layoutManager = LinearLayoutManager(baseActivity())
        // The adapter holds this same items list, so the changes buildItems makes show up once
        // notifyDataSetChanged runs.
        adapter = CoursewareAdapter(items)
        recyclerView.adapter = adapter

        val coursewaresRequest = CoursewareListRequest().apply {
            setPath()
            setSchoolbookId(schoolbook.id)
        }
        // The two requests run one after the other. If either fails, showError runs and the list
        // stays as it was, which is empty on the first load.
        fetchTops()
            .flatMap { tops -> baseActivity().request(coursewaresRequest).map { tops to it } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (tops, remoteCoursewares) ->
                buildItems(tops, remoteCoursewares)
                // A full refresh, since buildItems may replace every row.
                adapter.notifyDataSetChanged()
            }, { e ->
                baseActivity().showError(e)
            })
    }
}
