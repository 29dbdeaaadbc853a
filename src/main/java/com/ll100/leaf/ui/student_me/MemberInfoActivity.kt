/*
 * Shows the signed-in account's orders and subscriptions, and reloads them on pull-to-refresh, on
 * each UserProfile event and once when the session is ready. onRefresh fetches orders through
 * fetchMembers and replaces memberList with the result. refreshViews then rebuilds both lists.
 * Orders come from the request, but subscriptions are read from requireAccount() at the time
 * refreshViews runs.
 */
package com.ll100.leaf.ui.student_me

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.UserProfile
import com.ll100.leaf.ui.teacher_workout.SkipLastDividerDecoration
import com.ll100.leaf.model.BundleOrder
import com.ll100.leaf.request.StudentOrderRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.Subscribe
import viewbinding.bindView

@Version(R.layout.activity_vip_expiration_date)
class MemberInfoActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val subscriptionsRecycle: RecyclerView by bindView(R.id.vip_achieve_list)
    val orderListLayout: LinearLayout by bindView(R.id.order_layout)
    val memberInfoRecyclerView: RecyclerView by bindView(R.id.member_date_recycle)
    val noSubscriptionsLayout: FrameLayout by bindView(R.id.student_container_without_subscriptions_layout)
    private var adapter: OrderAdapter? = null
    /**
     * Holds the last fetched orders and is handed to the order adapter by reference; onRefresh
     * clears and refills it on each successful fetch.
     */
    val memberList: MutableList<BundleOrder> = ArrayList()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("账户详情")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        subscriptionsRecycle.addItemDecoration(SkipLastDividerDecoration(this, 1))
        swipeRefreshLayout.setOnRefreshListener(this)
        // post queues the first load on the UI thread's message queue, so it runs after
        // onSessionReady returns.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
    }

    /**
     * EventBus calls this for each posted UserProfile, and each call reloads the orders and the
     * subscription list.
     */
    @Subscribe
    fun onEventMainThread(account: UserProfile) {
        onRefresh()
    }

    /**
     * Rebuilds both lists from scratch, creating a new OrderAdapter and layout manager on every
     * call, so it must run after memberList holds the latest orders.
     */
    fun refreshViews() {
        // With zero orders the whole order section is hidden, not just the list inside it.
        if (memberList.isEmpty()) {
            orderListLayout.visibility = View.GONE
        }else {
            orderListLayout.visibility = View.VISIBLE
        }
        adapter = OrderAdapter(memberList, this)
        // The list's layout manager overrides canScrollVertically() to return false on every call.
        subscriptionsRecycle.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        subscriptionsRecycle.adapter = adapter

        val subscriptions = requireAccount().subscriptions
        // An empty subscription list shows the placeholder layout in place of the list, and the
        // two are always switched together.
        if (subscriptions.isEmpty()){
            memberInfoRecyclerView.visibility = View.GONE
            noSubscriptionsLayout.visibility = View.VISIBLE
        }else{
            memberInfoRecyclerView.visibility = View.VISIBLE
            noSubscriptionsLayout.visibility = View.GONE
            val memberAdapter = SubscriptionAdapter(subscriptions)
            memberInfoRecyclerView.adapter = memberAdapter
            memberInfoRecyclerView.layoutManager = LinearLayoutManager(this)
        }

    }

    override fun onRefresh() {
        fetchMembers()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
                .subscribe(Consumer<ArrayList<BundleOrder>> {
                    // Clearing first keeps repeated refreshes from stacking duplicates; for
                    // example, two refreshes of 3 orders leave 3 entries, not 6.
                    memberList.clear()
                    memberList.addAll(it)
                    refreshViews()
                }, Consumer<Throwable> {
                    showError(it)
                })
    }

    /**
     * Configures a StudentOrderRequest with setOrdersPath and withoutPendingStatus and hands it to
     * request(), which supplies the Observable that onRefresh subscribes to.
     */
    fun fetchMembers(): Observable<ArrayList<BundleOrder>> {
        val request = StudentOrderRequest()
        request.setOrdersPath()
        request.withoutPendingStatus()
        return request(request)
    }
}
