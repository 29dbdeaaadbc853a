/*
 * Loads the province list from the server into a pull-to-refresh list. Picking a row opens
 * SelectCityActivity with that province and closes this screen. onSessionReady wires the list and
 * starts the first refresh, and a successful response feeds displayProvinces, which rebuilds the
 * adapter.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.teacher_workout.SkipLastDividerDecoration
import com.ll100.leaf.model.CodeName
import com.ll100.leaf.request.ProvinceRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.intentFor
import java.io.Serializable

@Version(R.layout.activity_select_province)
class SelectProvinceActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val request = ProvinceRequest()
        request.setProvincesPath()
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Runs after both success and error, so the spinner stops however the request
                    // ends.
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({

                    displayProvinces(it)

                }, {
                    showError(it)
                })
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("选择省份")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        recyclerView.addItemDecoration(SkipLastDividerDecoration(this, LinearLayout.VERTICAL))
        swipeRefreshLayout.setOnRefreshListener(this)
        // setRefreshing(true) does not call the listener itself, so the spinner is switched on by
        // hand and onRefresh is called directly for the first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Called on every refresh. It installs a new adapter and layout manager each time, so the list
     * always shows only the latest response.
     */
    private fun displayProvinces(provinces: ArrayList<CodeName>) {
        val adapter = ProvinceAdapter(provinces)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        // i is the clicked row position. It indexes the same list the adapter was built from, and
        // that entry is passed as a Serializable extra under the key "province".
        adapter.setOnItemClickListener { adapter1, view, i ->
            startActivity(intentFor<SelectCityActivity>("province" to (provinces[i] as Serializable)))
            // Removes this screen from the back stack, so backing out of city selection does not
            // return here.
            finish()
        }
    }

    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)
}
