/*
 * Lists the cities of a province passed in the intent and saves the one the user taps as their
 * primary city. onSessionReady reads the province and then starts the first onRefresh, which loads
 * the list with a CityListRequest and binds a fresh adapter. A tap sends a ProfileRequest, stores
 * the returned account in the user session and leaves the screen; pulling down repeats the load.
 */
package com.ll100.leaf.ui.common.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.teacher_workout.SkipLastDividerDecoration
import com.ll100.leaf.model.Province as City
import com.ll100.leaf.model.CodeName as Province
import com.ll100.leaf.request.CityListRequest
import com.ll100.leaf.request.ProfileRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_select_province)
class SelectCityActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    /**
     * Set from the intent in onSessionReady before the first refresh; onRefresh reads it, so it
     * must already be set by then.
     */
    lateinit var province: Province

    @SuppressLint("CheckResult")
    private fun updateUserCity(city: City) {
        showProgressDialog("正在更新用户信息")
        val request = ProfileRequest()
        request.setProfilePath()
        request.setPrimaryCityId(city.id)

        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { dismissDialog() }
            .subscribe({
                // The account from the response replaces the session's copy before the screen is
                // left.
                userSession.updateAccount(it)
                runOnUiThread {
                    onBackPressed()
                }
            }) {
                showError(it)
            }
    }

    override fun onRefresh() {
        val request = CityListRequest()
        request.setPath()
        request.setProvince(province)

        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ cities ->
                val adapter = SelectCityAdapter(cities)
                recyclerView.adapter = adapter
                recyclerView.layoutManager = LinearLayoutManager(this)
                // The listener indexes the cities list from this same load, so the position maps
                // to the row shown: tapping the third row updates with cities[2].
                adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
                    updateUserCity(cities[position])
                })
            }) {
                showError(it)
            }
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(original: Bundle?) {
        super.onSessionReady(original)

        setToolbarTitle("选择城市")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        province = intent.getSerializableExtra("province") as Province

        recyclerView.addItemDecoration(SkipLastDividerDecoration(this, LinearLayout.VERTICAL))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so it runs after layout; setting isRefreshing from code does not call the
        // listener, so onRefresh is called directly for the first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

    }
}
