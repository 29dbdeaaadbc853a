/*
 * Shows one class's detail screen. Once the session is ready, it reads a Clazz from the launching
 * intent and loads the class's teacherships and notices in parallel. It then fills the notices
 * list and wires taps to the student, teacher, notice and create-notice screens. Teacher accounts
 * and other accounts use different request pairs, and each pair is zipped so the UI is set up only
 * after both replies arrive. Certain result codes from child screens trigger a full reload, which
 * replaces the shared teacherships and notices fields that the click handlers read later.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Teaching
import com.ll100.leaf.request.ClazzNoticeListRequest
import com.ll100.leaf.request.ClazzNoticeListRequest2
import com.ll100.leaf.request.ClazzTeachershipListRequest
import com.ll100.leaf.request.TeachershipInfoRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.teacher_clazz.BroadcastNoticeAdapter
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.NoticesListActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.jetbrains.anko.internals.AnkoInternals
import viewbinding.bindView

@Version(R.layout.activity_teacher_clazz_detail)
class ClazzActivity : AccountActivity() {
    val studentShipsRelativeLayout by bindView<RelativeLayout>(R.id.teacher_clazz_detail_clazz_item_students)
    val teacherShipsRelativeLayout by bindView<RelativeLayout>(R.id.teacher_clazz_detail_clazz_item_teachers)
    val createNoticeLayout by bindView<LinearLayout>(R.id.clazz_detail_create_notice_layout)
    val noticesRecycle by bindView<RecyclerView>(R.id.clazz_detail_notices_recycle_view)
    val noNoticeLayout by bindView<FrameLayout>(R.id.clazz_detail_notices_layout)
    val totalNoticeTextView by bindView<TextView>(R.id.clazz_detail_notices_total)

    /**
     * Empty until the first load succeeds. Each load replaces it, and setupNoticesList builds its
     * adapter from it.
     */
    var notices: List<Announcement> = ArrayList()
    /**
     * In the teacher branch the same list is cleared and refilled. In the other branch the
     * reference is swapped for the reply's list.
     */
    var teacherships: MutableList<Teachership> = ArrayList()

    /**
     * Set in onSessionReady before loadClazzData runs. Every request builder and intent reads it,
     * so using it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var clazz: Clazz

    private fun launchStudentList() {
        val intent = Intent(this, StudentListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        intent.putExtra("clazz", clazz)

        // Only teachers get a teachership extra. It is the first entry whose clazzId matches this
        // class, or null when the loaded teachings hold none for it.
        if (requireAccount().isTeacher) {
            val teachership = teacherships.firstOrNull { it.clazzId == clazz.id }
            intent.putExtra("teachership", teachership)
        }

        startActivity(intent)
    }

    private fun launchNoticeDetail(notice: Announcement) {
        // noticeRequestCode is passed as the request code. onActivityResult, however, reacts to
        // result codes, not request codes.
        startActivityForResult(AnkoInternals.createIntent(this, NoticesDetailActivity::class.java, arrayOf("notice" to notice, "clazz" to clazz)), MainContainerFragment.noticeRequestCode)
    }

    private fun loadClazzData() {
        showProgressDialog("加载中.....")

        if (requireAccount().isTeacher) {
            // zip emits once both requests have replied. The "OK" string only signals completion
            // and is ignored. An error from either request goes to the error consumer.
            Observable.zip(newTeacherTeachershipsRequest(), newClazzNoticesRequest(), BiFunction<ArrayList<Teaching>, ArrayList<Announcement>, String> { teacherships, notices ->
                this@ClazzActivity.teacherships.clear()
                val tlist = teacherships.map { info -> info.teachership }
                this@ClazzActivity.teacherships.addAll(tlist)
                this@ClazzActivity.notices = notices
                "OK"
            })
        } else {
            Observable.zip(newTeachershipsRequest(), newNoticesRequest(), BiFunction<ArrayList<Teachership>, ArrayList<Announcement>, String> { teacherships, notices ->
                this@ClazzActivity.teacherships = teacherships
                this@ClazzActivity.notices = notices
                "OK"
            })
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { _ ->
                dismissDialog()
                setupNoticesList()
                // The student row's listener is set on each successful load, so it never fires
                // before teacherships has been filled.
                studentShipsRelativeLayout.setOnClickListener {
                    launchStudentList()
                }
            }, Consumer { error ->
                dismissDialog()
                // On failure the notices list is not rebuilt and the student row keeps whatever
                // listener it had, so a failed first load leaves it without one.
                showError(error)
            })
    }

    private fun setupNoticesList() {
        // A new adapter is built and attached on every load, replacing the previous one.
        val adapter = BroadcastNoticeAdapter(notices, this@ClazzActivity) { notice ->
            launchNoticeDetail(notice)
        }


        // An empty reply shows the placeholder frame instead of the recycler.
        if (notices.isEmpty()) {
            noNoticeLayout.visibility = View.VISIBLE
            noticesRecycle.visibility = View.GONE
        } else {
            noNoticeLayout.visibility = View.GONE
            noticesRecycle.visibility = View.VISIBLE
        }

        // Returns false from canScrollVertically() on the layout manager for this recycler, which
        // sits inside the detail page.
        noticesRecycle.layoutManager = object : LinearLayoutManager(this@ClazzActivity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        noticesRecycle.adapter = adapter

        // Opens the full notice list with the same request code as the notice detail screen.
        totalNoticeTextView.setOnClickListener {
            startActivityForResult(AnkoInternals.createIntent(this, NoticesListActivity::class.java, arrayOf("clazz" to clazz)), MainContainerFragment.noticeRequestCode)
        }
    }

    /**
     * Used for non-teacher accounts. It scopes the request to clazz.id, applies filterAvailable,
     * and turns it into an Observable through the inherited request().
     */
    fun newNoticesRequest(): Observable<ArrayList<Announcement>> {
        val request = ClazzNoticeListRequest2()
        request.prepare()
        request.setClazz(clazz.id)
        request.filterAvailable()
        return this.request(request)
    }

    fun newTeachershipsRequest(): Observable<ArrayList<Teachership>> {
        val request = ClazzTeachershipListRequest()
        request.prepare()
        request.setClazz(clazz.id)
        return this.request(request)
    }

    /**
     * The teacher-branch counterpart of newNoticesRequest. It uses a different request class that
     * is set up with setPath instead of prepare.
     */
    fun newClazzNoticesRequest(): Observable<ArrayList<Announcement>> {
        val request = ClazzNoticeListRequest()
        request.setPath()
        request.setClazz(clazz.id)
        request.filterAvailable()
        return this.request(request)
    }

    /**
     * This request is not scoped to clazz. launchStudentList later picks this class's teachership
     * out of the results by clazzId.
     */
    fun newTeacherTeachershipsRequest(): Observable<ArrayList<Teaching>> {
        val request = TeachershipInfoRequest()
        request.setTeachershipInfosPath()
        return this.request(request)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        // The cast throws if the "clazz" extra is missing or is not a Clazz.
        clazz = intent.getSerializableExtra("clazz") as Clazz
        setToolbarTitle(clazz.fullname)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // This must come after clazz is assigned, because every request builder reads clazz.id.
        loadClazzData()

        if (requireAccount().isTeacher) {
            createNoticeLayout.visibility = View.VISIBLE
            // refreshResultCode is used here as the request code.
            createNoticeLayout.setOnClickListener { v: View? ->
                startActivityForResult(AnkoInternals.createIntent(this, CreateNoticeActivity::class.java, arrayOf("clazz" to clazz)), refreshResultCode)
            }
        }

        teacherShipsRelativeLayout.setOnClickListener {
            val intent = Intent(this, TeacherListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            intent.putExtra("clazz", clazz)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any of the three result codes triggers a reload, whatever the request code was.
        if (resultCode == ClazzActivity.refreshResultCode || resultCode == MainContainerFragment.noticeRequestCode || resultCode == NoticesDetailActivity.resultCode) {
            loadClazzData()
        }
    }

    /**
     * refreshResultCode is both the request code for CreateNoticeActivity and one of the result
     * codes that onActivityResult reloads on.
     */
    companion object {
        // result code that makes this screen reload its data
        var refreshResultCode = 105
    }
}
