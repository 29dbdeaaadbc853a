package com.ll100.leaf.ui.teacher_me

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_talk.R
import com.ll100.leaf.model.NoticeSummary
import com.ll100.leaf.model.User
import com.ll100.leaf.request.AccountRequest
import com.ll100.leaf.request.NoticeHeadInfoRequest
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.student_me.ClazzAdapter
import com.ll100.leaf.ui.student_me.NoticeAdapter
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.ui.student_me.MainContainerFragment as StudentMainContainerFragment
import com.makeramen.roundedimageview.RoundedImageView
import viewbinding.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

/**
 * Teacher "me" tab. The header shows the first class and the account, and the notice and class
 * lists refresh together on swipe or when a child screen returns one of the refresh result codes.
 */
@Version(R.layout.fragment_teacher_container)
class MainContainerFragment : BaseFragment(),
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * This is set only from the first element of the fetched class list. It stays null when the
     * teacher has no class, and in that case a null "clazz" extra is passed to the notice detail
     * screen.
     */
    var currentClazz: Clazz? = null
        private set
    val appActivity get() = appActivity()
    val settingImageView: ImageView by bindView(R.id.teacher_container_setting)
    val editRelativeLayout: RelativeLayout by bindView(R.id.student_container_edit)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_layout)
    val clazzInfoTextView: TextView by bindView(R.id.teacher_container_class_name)
    val infoNameTextView: TextView by bindView(R.id.teacher_container_info_name)
    val userIdTextView: TextView by bindView(R.id.teacher_container_user_id)
    val avatarImageView: RoundedImageView by bindView(R.id.teacher_container_info_avatar)
    val noticeRecycle: RecyclerView by bindView(R.id.student_container_broadcast_recycle_view)
    val totalNoticeTextView: TextView by bindView(R.id.student_container_broadcast_total)
    val noNoticeLayout: FrameLayout by bindView(R.id.student_container_without_notices_layout)
    val clazzItemName: TextView by bindView(R.id.student_clazz_item_name)
    val genderTextView: TextView by bindView(R.id.gender_text)
    val teacherClazzRecycle: RecyclerView by bindView(R.id.student_container_clazz_list)

    /**
     * Whether the placeholder or the list is visible depends only on emptiness. An empty list
     * still gets an adapter, but the list itself stays hidden.
     */
    private fun showNotices(list: ArrayList<NoticeSummary>) {
        val adapter = NoticeAdapter(list, appActivity) {
            // Request code 0 is used here. onActivityResult checks only the result code, so any
            // notice detail return that reports RESULT_CODE triggers a reload.
            startActivityForResult(
                    appActivity.intentFor<NoticesDetailActivity>(
                            "noticeId" to it.noticeHead.id,
                            "clazz" to currentClazz
                    )
                    , 0
            )
        }

        if (list.isEmpty()) {
            noNoticeLayout.visibility = View.VISIBLE
            noticeRecycle.visibility = View.GONE
        } else {
            noNoticeLayout.visibility = View.GONE
            noticeRecycle.visibility = View.VISIBLE
        }

        // Both lists have vertical scrolling turned off, so the swipe-refresh container is what
        // scrolls.
        noticeRecycle.layoutManager = object : LinearLayoutManager(appActivity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        noticeRecycle.adapter = adapter
        totalNoticeTextView.setOnClickListener {
            startActivity(appActivity.intentFor<NoticesListActivity>())
        }
    }

    private fun showClazzes(user: User, clazzes: List<Clazz>) {
        // Notices reload independently on every class refresh, and their errors are reported
        // separately from the class and account errors.
        loadNotices()
        currentClazz = clazzes.firstOrNull()
        if (currentClazz != null) {
            clazzInfoTextView.text = "${currentClazz!!.fullname}"
        } else {
            clazzInfoTextView.text = "未加入班级"
        }
        // When there are no classes, the earlier adapter and visibility state are left exactly as
        // they were.
        if (clazzes.isNotEmpty()) {
            val adapter = ClazzAdapter(clazzes, appActivity)
            teacherClazzRecycle.visibility = View.VISIBLE
            clazzItemName.visibility = View.GONE
            teacherClazzRecycle.adapter = adapter
            teacherClazzRecycle.layoutManager = object : LinearLayoutManager(appActivity) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        }
        showAccount(user)
    }

    private fun showAccount(user: User) {
        infoNameTextView.text = user.displayName
        userIdTextView.text = "ID: ${user.usercode}"

        loadAvatar(user)
        // When the user is neither female nor male, the gender text keeps whatever it showed
        // before.
        if (user.isFemale) {
            genderTextView.text = "♀"
            genderTextView.setTextColor(ContextCompat.getColor(appActivity, R.color.gender_female))
        } else if (user.isMale) {
            genderTextView.text = "♂"
            genderTextView.setTextColor(ContextCompat.getColor(appActivity, R.color.gender_male))
        }
    }

    /**
     * The path() result is not used, so only side effects on the request matter here.
     */
    private fun loadAccount(): Observable<User> {
        val accountRequest = AccountRequest()
        accountRequest.setAccountPath()
        return appActivity.request(accountRequest)
    }

    private fun loadClazzes(): Observable<ArrayList<Clazz>> {
        return appActivity.userSession.clazzs.fetchDefault()
    }

    private fun loadNotices() {
        val noticeRequest = NoticeHeadInfoRequest()
        noticeRequest.setEndpoint()

        noticeRequest.setUnreaded()
        noticeRequest.setChannels()
        appActivity.request(noticeRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                showNotices(list)
            }, { error ->
                appActivity.showError(error)
            })
    }

    private fun loadAvatar(user: User) {
        // A null avatar URL leaves the current image in place.
        val avatarUrl = user.avatarUrl ?: return
        // The load is posted to the UI thread because callers may deliver the user off the main
        // thread, for example through EventBus.
        appActivity.runOnUiThread {
            Glide.with(appActivity).load(avatarUrl).apply(RequestOptions().dontAnimate()).into(avatarImageView)
        }
    }

    override fun onRefresh() {
        // Zip emits only after both the class fetch and the account fetch have emitted. If either
        // fails, the error handler runs. doFinally stops the spinner in both the success and the
        // error path.
        Observable.zip(loadClazzes(), loadAccount(), ClazzAccountZipper).observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    showClazzes(it.first, it.second)
                    // The account is persisted only after the UI has been populated.
                    appActivity.userSession.updateAccount(it.first)
                }, { error ->
                    appActivity.showError(error)
                })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This compares resultCode, not requestCode, against both the profile and refresh
        // constants.
        if (resultCode == StudentMainContainerFragment.profileRequestCode ||
                resultCode == StudentMainContainerFragment.reloadResultCode ||
                resultCode == NoticesDetailActivity.resultCode) {
            // This repeats the onRefresh flow, but the spinner is reset in each callback instead
            // of in doFinally.
            Observable.zip(loadClazzes(), loadAccount(), AccountClazzZipper).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showClazzes(it.first, it.second)
                    appActivity.userSession.updateAccount(it.first)
                    swipeRefreshLayout.isRefreshing = false
                }, { error ->
                    swipeRefreshLayout.isRefreshing = false
                    appActivity.showError(error)
                })
        }
    }

    override fun onDestroy() {
        // This pairs with the register call in onViewReady. Without it, the bus would keep
        // delivering to a destroyed fragment.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Account updates posted elsewhere refresh only the header, not the class list.
     */
    @Subscribe
    fun onEventMainThread(account: User) {
        showAccount(account)
    }

    override fun onVisible() {
        // This cast throws if the fragment is hosted by any activity other than
        // TeacherMainActivity.
        val teacherActivity = activity as TeacherMainActivity
        teacherActivity.setStatusBarColor(ContextCompat.getColor(teacherActivity, R.color.white))
        super.onVisible()
    }

    @Throws(AccountInvalidException::class)
    override fun onViewReady() {
        EventBus.getDefault().register(this)

        // This may throw AccountInvalidException before the listeners are attached.
        userBaseActivity.requireAccount()
        swipeRefreshLayout.setOnRefreshListener(this)
        // The refresh is posted so the layout is measured before the spinner is shown and the
        // first load starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing=true
            onRefresh()
        }

        settingImageView.setOnClickListener { startActivity(appActivity.intentFor<SettingActivity>()) }
        editRelativeLayout.setOnClickListener { startActivityForResult(appActivity.intentFor<ProfileActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), StudentMainContainerFragment.profileRequestCode) }
    }

}
