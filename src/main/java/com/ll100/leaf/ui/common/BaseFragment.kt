/*
 * Gives fragments a shared lifecycle base. onCreate takes the host activity as an AccountActivity,
 * the content view is inflated once and returned again on later onCreateView calls, and a
 * LayerStore is read from the arguments in onViewCreated, then saved on state save and on destroy.
 * Visibility from setUserVisibleHint and from onResume/onPause both pass through becomeVisible and
 * becomeInvisible, so subclasses get onVisible and onInvisible in strict alternation, and only
 * after onInitialize has run. AccountInvalidException raised while the view is being readied is
 * passed to the activity's handler.
 */
package com.ll100.leaf.ui.common

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import app.metadata.VersionFinder
import viewbinding.bindOptionalView
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.base.LayerStore
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.User
import com.ll100.leaf.utils.StatusBarUtils

abstract class BaseFragment : Fragment() {
    /**
     * True between a delivered onVisible and its matching onInvisible; both helpers check it so
     * neither callback fires twice in a row.
     */
    private var visibilityApplied: Boolean = false
    /**
     * Kept after the view is destroyed so onCreateView can hand the same View back instead of
     * inflating again.
     */
    private var contentView: View? = null
    /**
     * Last value given to setUserVisibleHint; onResume and onPause only change visibility when it
     * is true.
     */
    private var visibleToUser: Boolean = false
    /**
     * Set once in onViewCreated right after onInitialize; until then hint changes only record
     * visibleToUser.
     */
    protected var initialized: Boolean = false
        private set

    /**
     * Assigned in onCreate; reading it earlier, including through the accessors below, throws.
     */
    lateinit var userBaseActivity: AccountActivity

    // The forms in which the fragments ask for their screen.
    fun baseActivity() = userBaseActivity
    fun accountActivity() = userBaseActivity
    fun requireAccountActivity() = userBaseActivity
    fun getBaseActivity() = userBaseActivity
    fun appActivity() = userBaseActivity
    fun hostActivity() = userBaseActivity

    protected val toolbar by bindView<Toolbar>(R.id.toolbar)
    val fakeView by bindOptionalView<View>(R.id.fake_status_bar)

    lateinit var layer: LayerStore

    /**
     * Each read asks the activity again and may throw AccountInvalidException; onViewCreated
     * catches that only around onViewReady.
     */
    val student: User
        @Throws(AccountInvalidException::class)
        get() = userBaseActivity.requireStudent()

    val teacher: User
        @Throws(AccountInvalidException::class)
        get() = userBaseActivity.requireTeacher()

    protected open fun onInitialize() {}

    protected open fun onVisible() {}

    protected open fun onInvisible() {}

    private fun becomeVisible() {
        if (!visibilityApplied) {
            visibilityApplied = true
            onVisible()
        }
    }

    private fun becomeInvisible() {
        if (visibilityApplied) {
            onInvisible()
            visibilityApplied = false
        }
    }

    fun inflateLayout(layoutId: Int) {
        // With a null root, the layout's own root layout params are not applied when it is
        // inflated.
        contentView = LayoutInflater.from(userBaseActivity).inflate(layoutId, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.userBaseActivity = activity as AccountActivity
    }

    /**
     * Example: a hint of true before the first view only stores the flag, and the later onResume
     * then calls becomeVisible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.visibleToUser = isVisibleToUser

        if (this.initialized && isVisibleToUser) {
            becomeVisible()
        }

        if (this.initialized && !isVisibleToUser) {
            becomeInvisible()
        }

        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If inflateDefaultLayout finds no layout, contentView stays null and no view is returned.
        if (!this.initialized) {
            inflateDefaultLayout()
        } else {
            // the view is reused, so detach it from its previous parent first
            val contentViewParent = contentView!!.parent as? ViewGroup
            contentViewParent?.removeView(contentView)
        }
        return contentView
    }

    protected open fun inflateDefaultLayout() {
        // The layout id comes from VersionFinder for this fragment; a null result leaves
        // contentView unset.
        VersionFinder.instance.findVersionOf(this)?.let {
            inflateLayout(it)
        }
    }

    @Throws(AccountInvalidException::class)
    protected open fun onViewReady() {}

    override fun onDestroy() {
        // layer is only assigned in onViewCreated, so it is saved only when a view was created.
        if (this::layer.isInitialized) {
            userBaseActivity.bucketRegistry.saveLayer(layer)
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        if (visibleToUser) {
            becomeInvisible()
        }
    }

    override fun onResume() {
        super.onResume()

        if (visibleToUser) {
            becomeVisible()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::layer.isInitialized) {
            layer.saveAll()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing arguments bundle becomes an empty one, and layer is fetched again for every
        // new view.
        layer = userBaseActivity.bucketRegistry.getLayerFromArguments(arguments ?: Bundle())

        // onInitialize runs before super.onViewCreated and before onViewReady, and only for the
        // first view.
        if (!this.initialized) {
            onInitialize()
            this.initialized = true
        }

        super.onViewCreated(view, savedInstanceState)

        try {
            adjustFakeViewHeight()
            onViewReady()
        } catch (e: AccountInvalidException) {
            userBaseActivity.handleAccountInvalid(e)
        }

    }

    /**
     * Only above KITKAT: the optional fake status bar view is set to the status bar height; if the
     * layout lacks that view, nothing changes.
     */
    private fun adjustFakeViewHeight() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val layoutParams = fakeView?.layoutParams
            if (layoutParams != null) {
                layoutParams.height = StatusBarUtils.instance.getStatusBarHeight(this@BaseFragment.userBaseActivity)
            }
            fakeView?.layoutParams = layoutParams
        }
    }

}
