/*
 * Shows a refreshable list of per-schoolbook unit statistics and lets the user toggle units into a
 * selection shared with the host SelectQuestionContainerActivity. onInitialize reads the
 * arguments. onViewReady binds the host and starts a refresh. onRefresh requests stats for the
 * semester and subject, and showStats installs a UnitModuleStatsAdapter. Every toggle copies
 * selectedIds into the host's unitIds and redraws the list. subject is lateinit, so onInitialize
 * must run before onRefresh.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.SchoolbookUnitSummary
import com.ll100.leaf.model.Subject
import com.ll100.leaf.request.ErrorbagUnitModuleStatRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_errorbag_unit_module)
class ErrorbagUnitModuleFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)


    private var semester: Campaign? = null
    lateinit var subject: Subject

    /**
     * This list instance is handed to every adapter built in showStats, and toggleQuestion changes
     * it in place.
     */
    val selectedIds = ArrayList<Long>()

    /**
     * Set in onViewReady by casting the host activity, so any other host throws a
     * ClassCastException there.
     */
    lateinit var parent: SelectQuestionContainerActivity

    companion object Factory {
        /**
         * Packs the values that onInitialize reads back; semester may be null.
         */
        fun newInstance(type: String, semester: Campaign?, subject: Subject): ErrorbagUnitModuleFragment =
            ErrorbagUnitModuleFragment().apply {
                arguments = bundleOf(
                "type" to type,
                "semester" to semester,
                    "subject" to subject
            )
            }
    }

    private fun showStats(list: List<SchoolbookUnitSummary>) {
        baseActivity().runOnUiThread {
            // A new adapter is built on each refresh, but selectedIds is not cleared, so the
            // selection survives a reload.
            val unitModuleStatsAdapter2 =
                UnitModuleStatsAdapter(list, baseActivity(), selectedIds) {
                    toggleQuestion(it)
                }
            recyclerView.adapter = unitModuleStatsAdapter2
            // For an empty result, an empty-view layout is inflated against the RecyclerView's
            // parent without being attached, and is then handed to the adapter.
            if (list.isEmpty()) {
                unitModuleStatsAdapter2.setEmptyView(
                    baseActivity().layoutInflater.inflate(
                        R.layout.errorbag_empty_view,
                        recyclerView.parent as ViewGroup,
                        false
                    )
                )
            }
            // Cleared on success here; the error path clears the spinner itself.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Flips membership of id, then replaces the host's unitIds with the whole selection so both
     * keep the same order; e.g. selecting 5 then 9 gives [5, 9], and tapping 5 again leaves [9].
     */
    private fun toggleQuestion(id: Long) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
        } else {
            selectedIds.add(id)
        }
        parent.unitIds.clear()
        parent.unitIds.addAll(selectedIds)
        // The whole list is redrawn because no position for the changed id is known here.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * When not attached, nothing is requested and the spinner set in setupViews stays on.
     */
    private fun requestRefresh() {
        if (!isAdded) return

        // Posted to the view's queue, so the spinner and the request start after the current
        // UI-thread work.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Also called directly by the pull-to-refresh gesture, through setOnRefreshListener in
     * onViewReady.
     */
    override fun onRefresh() {
        val request = ErrorbagUnitModuleStatRequest()
        request.setPath()
        // A null semester passes a null id through; subject must already be read by onInitialize.
        request.setSemesterAndSubjectIds(semester?.id, subject.id)

        // Results are observed on the main thread. On failure the spinner is stopped, any dialog
        // is dismissed and the error is shown.
        baseActivity().request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { list: ArrayList<SchoolbookUnitSummary> ->
                    showStats(list)
                },
                { throwable ->
                    swipeRefreshLayout.isRefreshing = false
                    baseActivity().dismissDialog()
                    baseActivity().showError(throwable)
                }
            )
    }

    override fun onVisible() {
        // Marks the host's selection mode as unit before the base class handles visibility.
        parent.tag = SelectQuestionContainerActivity.SelectionTag.unit
        super.onVisible()
    }

    override fun onInitialize() {
        // The type argument is required, but this fragment does not keep it.
        arguments!!.getString("type")!!
        semester = arguments!!.getSerializable("semester") as? Campaign?
        subject = arguments!!.getSerializable("subject") as Subject
    }

    override fun onViewReady() {
        parent = activity as SelectQuestionContainerActivity
        recyclerView.layoutManager = LinearLayoutManager(parent)
        swipeRefreshLayout.setOnRefreshListener(this)
        // The spinner is turned on here, and requestRefresh sets it again only if the fragment is
        // still added.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            requestRefresh()
        }
    }
}
