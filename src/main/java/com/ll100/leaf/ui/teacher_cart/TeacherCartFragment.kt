/*
 * Runs the teacher's question-cart tab: it resolves a teachership, builds a two-page pager of cart
 * lists for it, and keeps the floating action button's count in step with the selected question
 * ids stored in the user session. The teachership is the teacher's primary one when set, else one
 * taken from the first fetched entry. A subject picked in the picker activity returns through
 * onActivityResult and rebuilds the pager only when the teachership differs. Event bus
 * registration in onInitialize pairs with unregistration in onDestroy, and each CartRefreshEvent
 * triggers a recount.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Teaching as TeachershipInfo
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionCounterButton
import com.ll100.leaf.utils.EventBusHelper
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.internals.AnkoInternals
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.fragment_teacher_cart)
class TeacherCartFragment: BaseFragment() {
    val tabLayout by bindView<TabLayout>(R.id.teacher_cart_tab_layout)
    val viewPager by bindView<ViewPager>(R.id.teacher_cart_viewpager)
    lateinit var pagerAdapter: PagerAdapter
    val toolbarMenu by bindView<TextView>(R.id.toolbar_menu)
    val toolbarTitle by bindView<TextView>(R.id.toolbar_title)
    val actionButton by bindView<FloatingDraggableActionCounterButton>(R.id.teacher_cart_publish_float)

    lateinit var teachership: Teachership
    /**
     * Built afresh on each read; fetchDefault is only called when the teacher has no primary
     * teachership.
     */
    val loadTeachership: Observable<Teachership?>
        get() {
            val primaryTeachership = userBaseActivity.requireTeacher().teacherExtra?.primaryTeachership
            return if (primaryTeachership != null) {
                Observable.just(primaryTeachership)
            } else {
                userBaseActivity.userSession.teachershipInfos.fetchDefault().map(FirstTeachershipMapper)
            }
        }

    /**
     * Each call makes a new adapter and with it two new page fragments built from the current
     * teachership, which is how a subject change reaches the pages; teachership must already be
     * set.
     */
    private fun setupPager() {
        val fragManager = requireFragmentManager()
        val mPagerAdapter = PagerAdapter(fragManager)
        this.pagerAdapter = mPagerAdapter
        viewPager.adapter = mPagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    companion object {
        /**
         * Request code for the subject picker; onActivityResult acts only on results carrying it.
         */
        val requestCode = 102
    }

    override fun onVisible() {
        val activity = activity as TeacherMainActivity
        activity.setStatusBarColor(ContextCompat.getColor(userBaseActivity, R.color.white))
        toolbarTitle.text = "组题"
        toolbarMenu.visibility = View.VISIBLE
        super.onVisible()
    }

    override fun onInitialize() {
        // Paired with the unregister in onDestroy; without it CartRefreshEvent would never update
        // the count.
        EventBusHelper.registerSubscriber(this)
        super.onInitialize()
    }

    override fun onViewReady() {
        // Results are handled on the main thread because the callback updates views and builds the
        // pager.
        loadTeachership.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            if (it == null) {
                userBaseActivity.showMessage("您尚未加入班级")
                return@Consumer
            }
            // Set before setupPager, since the page fragments read it when the adapter is built.
            this.teachership = it

            toolbarMenu.text = this.teachership.subjectName

            setupPager()

            val questionSelects = userBaseActivity!!.userSession.selectedCartQuestionIds.get()
            // A missing id set counts as 0; for example 3 stored ids show 3 with the theme tint,
            // while 0 shows the gray tint.
            val count = if (questionSelects == null) 0 else questionSelects!!.size
            actionButton.setCount(count)
            if (count > 0) {
                actionButton.setBackgroundTintList(ContextCompat.getColorStateList(userBaseActivity!!, R.color.teacher_theme))
            } else {
                actionButton.setBackgroundTintList(ContextCompat.getColorStateList(userBaseActivity!!, R.color.light_gray))
            }

            // The lambda reads the teachership field at tap time, so it passes the current one
            // even after a subject change.
            actionButton.setOnClickListener(View.OnClickListener {
                this.startActivityForResult(
                        AnkoInternals.createIntent(userBaseActivity!!, CartQuestionListActivity::class.java,
                                arrayOf("teachership" to teachership)),
                        CartQuestionListActivity.finishRequestCode
                )
            })

            toolbarMenu.setOnClickListener(View.OnClickListener {
                this.startActivityForResult(
                        AnkoInternals.createIntent(userBaseActivity!!, CartSelectSubjectActivity::class.java,
                                arrayOf("teachership" to teachership)),
                        TeacherCartFragment.requestCode
                )
            })

        }, Consumer { throwable ->
            userBaseActivity!!.showError(throwable)
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a confirmed result from the subject picker is used; other request codes, including
        // the question list's, only reach super.
        if (resultCode == Activity.RESULT_OK && requestCode == TeacherCartFragment.requestCode) {
            val teachershipInfo = data?.getSerializableExtra("teachership") as TeachershipInfo
            // Compared with equals, so picking the same subject again keeps the current pages
            // instead of rebuilding them.
            if (teachershipInfo.teachership != this.teachership) {
                this.teachership = teachershipInfo.teachership
                toolbarMenu.text = teachership.subjectName
                setupPager()
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(cartQuestionSelectChanged: CartRefreshEvent) {
        val questionSelects = userBaseActivity!!.userSession.selectedCartQuestionIds.get()
        val count = if (questionSelects == null) 0 else questionSelects!!.size
        actionButton.setCount(count)
        if (count > 0) {
            actionButton.setBackgroundTintList(ContextCompat.getColorStateList(userBaseActivity!!, R.color.teacher_theme))
        } else {
            actionButton.setBackgroundTintList(ContextCompat.getColorStateList(userBaseActivity!!, R.color.light_gray))
        }
    }

    // A state adapter drops the pages it made; one that keeps them by position would show the
    // teachership before again after a subject change.
    inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Titles line up by index with the "my" and "school" fragments below, so both lists must
         * keep the same order and length.
         */
        private val titles = listOf("我的课件", "学校课件")
        /**
         * Both pages are made once, when the adapter is constructed, and capture the teachership
         * of that moment.
         */
        private val fragments: List<CartListByGradeFragment> = listOf("my", "school").map { CartListByGradeFragment.newInstance(it, teachership) }

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * Hands back the prebuilt fragment; position is only 0 or 1, as getCount returns 2.
         */
        override fun getItem(position: Int): Fragment {
            return fragments!!.get(position)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles!!.get(position)
        }
    }

    // Takes the teachership of the first entry, or null when the list is empty
    private object FirstTeachershipMapper : Function<java.util.ArrayList<TeachershipInfo>, Teachership?> {
        override fun apply(it: java.util.ArrayList<TeachershipInfo>): Teachership? {
            return it.firstOrNull()?.teachership
        }
    }
}
