package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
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
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.model.User
import com.ll100.leaf.request.AccountRequest
import com.ll100.leaf.request.NoticeHeadInfoRequest
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model2.Subject
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.testable.addToComposite
import com.makeramen.roundedimageview.RoundedImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import java.io.Serializable
import java.util.ArrayList

@Version(R.layout.fragment_student_container)
class MainContainerFragment:  BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

  private var disposables = CompositeDisposable()
  val currentClazz: Clazz? = null
  var subscriptions: List<Subscription> = mutableListOf()

  /**
   * These codes identify which screen returned in onActivityResult.
   */
  companion object RequestCodes {
    val profileRequestCode = 101
    val reloadResultCode = 102
    val noticeRequestCode = 103
  }

  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_layout)
  val avatarImageView: RoundedImageView by bindView(R.id.student_container_info_avatar)
  val infoNameTextView: TextView by bindView(R.id.student_container_info_name)
  val clazzInfoTextView: TextView by bindView(R.id.student_container_school_name)
  val userIdTextView: TextView by bindView(R.id.student_container_user_id)
  val vipIconImage: ImageView by bindView(R.id.student_container_vip_icon)
  val editLayout: RelativeLayout by bindView(R.id.student_container_edit)
  val memberInfoButton: TextView by bindView(R.id.member_detail_button)
  val settingImageView: ImageView by bindView(R.id.student_container_setting)
  val clazzItemName: TextView by bindView(R.id.student_clazz_item_name)
  val studentClazzRecycle: RecyclerView by bindView(R.id.student_container_clazz_list)
  val scrollView: ScrollView by bindView(R.id.student_container_scroll_view)
  val noticeRecycle: RecyclerView by bindView(R.id.student_container_broadcast_recycle_view)
  val totalNoticeTextView: TextView by bindView(R.id.student_container_broadcast_total)
  val noNoticeLayout: FrameLayout by bindView(R.id.student_container_without_notices_layout)
  val genderTextView: TextView by bindView(R.id.gender_text)
  val memberInfoRecycle: RecyclerView by bindView(R.id.member_ship_recycle)
  val studentVipInfoLayout: LinearLayout by bindView(R.id.student_vip_info_layout)
  val noSubscriptionsLayout: FrameLayout by bindView(R.id.student_container_without_subscriptions_layout)

  private fun userActivity() = userBaseActivity

  override fun onInitialize() {
    EventBus.getDefault().register(this)

    swipeRefreshLayout.setOnRefreshListener(this)
    // The first load is posted so it runs after the refresh layout is attached and laid out; the
    // spinner is cleared first, so the initial load shows no refresh indicator.
    swipeRefreshLayout.post(Runnable {
      swipeRefreshLayout.isRefreshing = false
      loadData()
    })

    // Pull-to-refresh is enabled only while the scroll view is at the top, so a downward drag
    // inside scrolled content scrolls instead of starting a reload.
    scrollView.viewTreeObserver.addOnScrollChangedListener { swipeRefreshLayout.isEnabled = scrollView.scrollY == 0 }

    settingImageView.setOnClickListener {
      startActivity(userActivity().intentFor<SettingActivity>())
    }
    editLayout.setOnClickListener {
      val intent = userActivity().intentFor<ProfileActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        startActivityForResult(intent, profileRequestCode)
    }
    memberInfoButton.setOnClickListener {
      val intent = Intent(userActivity(), MemberInfoActivity::class.java)
        startActivity(intent)
    }
  }

  private fun renderNotices (notices: ArrayList<NoticeSummary>) {
    val adapter = NoticeAdapter(notices, userActivity()) { notice ->
      startActivityForResult(
          userActivity().intentFor<NoticesDetailActivity>(
              "noticeId" to notice.noticeHead.id,
              "clazz" to currentClazz
          ), noticeRequestCode
      )
    }
    // An empty notice list shows the placeholder instead of the recycler.
    if (notices.isEmpty()) {
      noNoticeLayout.visibility = View.VISIBLE
      noticeRecycle.visibility = View.GONE
    } else {
      noNoticeLayout.visibility = View.GONE
      noticeRecycle.visibility = View.VISIBLE
    }
    noticeRecycle.layoutManager = object : LinearLayoutManager(userActivity()) {
      override fun canScrollVertically(): Boolean = false
    }
    noticeRecycle.adapter = adapter
    totalNoticeTextView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        startActivityForResult(userActivity().intentFor<NoticesListActivity>("clazz" to (currentClazz as? Serializable)), noticeRequestCode)
      }
    })
  }

  private fun renderAccountAndClazzes (user: User, clazzes: List<Clazz>) {
    // Notices are requested on every account render as a separate request, so a notice failure is
    // reported on its own and does not block the account view.
    fetchNotices()

    if (clazzes.isNotEmpty()) {
      val adapter = ClazzAdapter(clazzes, userActivity())
      this.studentClazzRecycle.visibility = View.VISIBLE
      this.clazzItemName.visibility = View.GONE
      this.studentClazzRecycle.adapter = adapter
      this.studentClazzRecycle.layoutManager = object : LinearLayoutManager(userActivity()) {
        override fun canScrollVertically(): Boolean = false
      }
    }
    // This must run after the clazz list setup above: when there is no primary clazz,
    // renderAccount hides the list again and shows the fallback label.
    renderAccount(user)
  }

  private fun renderAccount (user: User) {
    // The code asserts that studentExtra is non-null, so a user without it throws here.
    user.studentExtra!!.let {
      it.primaryClazz?.let { clazz ->
        clazzInfoTextView.text = clazz.fullname.toString()
      } ?: kotlin.run {
        // Each missing city or grade falls back to its own "not set" label, for example "未设置地区
        // 未设置年级".
        val cityName = user.primaryCity?.name ?: "未设置地区"
        val gradeName = user.primaryGrade?.name ?: "未设置年级"
        clazzInfoTextView.text = "$cityName  $gradeName"
        this.studentClazzRecycle.visibility = View.GONE
        this.clazzItemName.visibility = View.VISIBLE
      }
    }
    infoNameTextView.text = user.displayName
    userIdTextView.text = "ID: ${user.usercode}"
    loadAvatar(user)
    // Membership is rendered from the session's student, not from the user passed in.
    renderMembership(userActivity().requireStudent())
    // When neither flag is set, the gender text and colour keep whatever they held before.
    if (user.isFemale) {
      genderTextView.text = "♀"
      genderTextView.setTextColor(ContextCompat.getColor(userActivity(), R.color.gender_female))
    } else if (user.isMale) {
      genderTextView.text = "♂"
      genderTextView.setTextColor(ContextCompat.getColor(userActivity(), R.color.gender_male))
    }
    if (user.allowPersonalPurchase()) {
      studentVipInfoLayout.visibility = View.VISIBLE
    } else {
      studentVipInfoLayout.visibility = View.GONE
    }
  }
  private fun fetchAccount(): Observable<User> {
    return userActivity().request(AccountRequest().apply { setAccountPath() })
  }

  private fun fetchClazzes(): Observable<ArrayList<Clazz>> {
    return userActivity().userSession.clazzs.fetchDefault()
  }

  private fun fetchSubjects(): Observable<ArrayList<Subject>> {
    return userActivity().userSession.subjects.fetchDefault()
  }

  private fun fetchNotices () {
    userActivity().request(NoticeHeadInfoRequest().apply {
              setEndpoint()
              setUnreaded()
              setChannels()
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              renderNotices(it)
            }, {
              userActivity().showError(it)
            })
  }

  private fun renderMembership(user: User) {
    // With no subscriptions, the empty-state layout replaces the list.
    if (subscriptions.isEmpty()) {
      memberInfoRecycle.visibility = View.GONE
      noSubscriptionsLayout.visibility = View.VISIBLE
    } else {
      memberInfoRecycle.visibility = View.VISIBLE
      noSubscriptionsLayout.visibility = View.GONE
      val adapter = SubscriptionAdapter(subscriptions)
      memberInfoRecycle.adapter = adapter
      memberInfoRecycle.layoutManager = LinearLayoutManager(userActivity())
    }
    // The tint is applied only while membership has not expired; nothing here removes it.
    if (!user.isMemberExpired) {
      vipIconImage.setColorFilter(
          ContextCompat.getColor(userActivity(), R.color.warning),
          android.graphics.PorterDuff.Mode.SRC_IN)
    }
  }

  override fun onRefresh() = loadData()

  fun loadData() {
    // zip emits only after clazzes, account and subjects have all arrived. If any one request
    // fails, nothing is rendered and only the error handler runs.
    val dispose = Observable.zip(fetchClazzes(), fetchAccount(), fetchSubjects(), Function3 {
        clazzes: List<Clazz>, user: User, subjects: List<Subject> ->
      subscriptions = user.subscriptions
      user to clazzes
    }).observeOn(AndroidSchedulers.mainThread())
      .doFinally {
        swipeRefreshLayout.isRefreshing = false
      }.subscribe({
        renderAccountAndClazzes(it.first, it.second)
        userActivity().userSession.updateAccount(it.first)
      }, {
        userActivity().showError(it)
      })
    // Kept in the composite so onDestroy disposes it and no callback touches the views after the
    // fragment is gone.
    dispose.addToComposite(disposables)
  }

  private fun loadAvatar(user: User) {
    user.avatarUrl?.let {url ->
      userActivity().runOnUiThread(object : Runnable {
        override fun run() {
          Glide.with(userActivity())
              .load(url)
              .apply(RequestOptions().fitCenter())
              .into(avatarImageView)
        }
      })
    }
  }

  override fun onVisible() {
    userActivity().setStatusBarColor(ContextCompat.getColor(userActivity(), R.color.white))
    super.onVisible()
  }

  /**
   * EventBus delivers updated accounts here; only the account section is re-rendered, and clazzes
   * and notices are left as they are.
   */
  @Subscribe
  fun onEventMainThread(account: User) {
    renderAccount(account)
  }

  override fun onDestroy() {
    // Pending requests are disposed before unregistering, so no late result renders into destroyed
    // views.
    disposables.dispose()
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A reload happens after the profile screen returns, or on either of the two result codes
    // regardless of which screen sent it.
    if (requestCode == profileRequestCode || resultCode == reloadResultCode || resultCode == noticeRequestCode) {
      // This is the same three-way fetch as loadData, but it sets the stored account directly
      // instead of calling updateAccount.
      val dispose = Observable.zip(
        fetchClazzes(), fetchAccount(), fetchSubjects(),
        Function3 { clazzes: List<Clazz>, user: User, subjects: List<Subject> ->
          subscriptions = user.subscriptions
          user to clazzes
        }
      ).observeOn(AndroidSchedulers.mainThread())
        .subscribe({
        renderAccountAndClazzes(it.first, it.second)
          userActivity().userSession.accountStore.set(it.first)

          // The refresh spinner is stopped on both success and error, so a failed reload never
          // leaves it spinning.
          swipeRefreshLayout.isRefreshing = false
      }, {
        swipeRefreshLayout.isRefreshing = false
        userActivity().showError(it)
      })
      dispose.addToComposite(disposables)
    }
  }

}
