/*
 * Shows the upload queue of the host TestablePageActivity in a tabbed pager: one list holds items
 * being processed or pending, and the other holds items already uploaded. onViewCreated takes the
 * queue from the host, builds the pager, and links the action button to the queue. The button's
 * enabled state follows the queue's state stream, and a click calls refresh. Each EmptyPlaceholder
 * event on the bus rebuilds both lists from the queue's current contents. The fragment stays
 * subscribed to the bus from onCreate until onDestroy.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.EventBusHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UploadDialogFragment : DialogFragment() {
    lateinit var parentActivity: TestablePageActivity
    lateinit var uploadManager: UploadQueue
    val toolbar: Toolbar by bindView(R.id.toolbar)
    val toolbarTitle: TextView by bindView(R.id.toolbar_title)
    val viewPager: ViewPager by bindView(R.id.viewpager_container)
    val tabLayout: TabLayout by bindView(R.id.upload_tab_layout)
    val actionButton: MaterialButton by bindView(R.id.homework_start_button)

    /**
     * Both lists are new collections taken at call time, so later queue changes appear only when
     * this runs again. In the first list, processing items come before pending ones.
     */
    private fun setupPager() {
        val items1 = uploadManager.processing.values
            .plus(uploadManager.pendingItems.values)
        val items = uploadManager.uploadedItems.toList()
        viewPager.adapter = TestableTabsAdapter(childFragmentManager, items1, items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        EventBusHelper.registerSubscriber(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the dialog's own title bar, because the layout supplies a toolbar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_testable_upload, container, false)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Replaces the adapter with one built from fresh snapshots, so that both tabs match the queue.
     */
    @Subscribe
    fun onEventMainThread(event: EmptyPlaceholder) {
        setupPager()
        viewPager.adapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be a TestablePageActivity, or this cast throws.
        parentActivity = activity as TestablePageActivity
        uploadManager = parentActivity.uploadManager
        parentActivity.userSession

        toolbarTitle.text = "上传答案"

        toolbar?.setNavigationOnClickListener { dismiss() }

        setupPager()
        tabLayout.setupWithViewPager(viewPager)

        // The button is disabled only while the queue reports uploading, and errors from the
        // stream are dropped.
        uploadManager.stateSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state: UploadQueue.UploadState -> actionButton.isEnabled = state != UploadQueue.UploadState.uploading },
                { t: Throwable? -> })

        actionButton.setOnClickListener { uploadManager.refresh() }
    }
}
