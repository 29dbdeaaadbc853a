/*
 * Lists a set of upload input states in a RecyclerView; the list is supplied through newInstance.
 * The list is redrawn whenever an EmptyPlaceholder event arrives on the bus. Subscription starts
 * in onViewReady, together with the adapter setup, and ends in onDestroy.
 */
package com.ll100.leaf.ui.common.testable

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.utils.EventBusHelper
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@Version(R.layout.fragment_upload)
class UploadInputFragment : BaseFragment() {

    var uploadInputItems: List<UserInputState> = mutableListOf()

    val recyclerView: RecyclerView by bindView(R.id.testable_upload_recycle)

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(event: EmptyPlaceholder) {
        // Only signals a data change; the adapter keeps the list object it was given and is not
        // rebuilt.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * The list is stored as passed, not copied, and reaches the adapter once the view is
         * ready.
         */
        fun newInstance(uploadInputItems: List<UserInputState>): UploadInputFragment {
            return UploadInputFragment().apply {
                this.uploadInputItems = uploadInputItems
            }
        }
    }

    override fun onViewReady() {
        EventBusHelper.registerSubscriber(this)
        super.onViewReady()
        val adapter = TestableUploadAdapter(uploadInputItems)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }
}
