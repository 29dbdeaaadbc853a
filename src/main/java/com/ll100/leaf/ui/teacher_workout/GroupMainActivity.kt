/*
 * Lets a teacher pick students of one class, split into group tabs, and returns the matching
 * studentships to the caller. On session start it reads the class id, the preselected students and
 * an optional teachership from the intent, builds the pager, then zips the group and studentship
 * requests and prepends an all-students tab. Tab fragments report selections through
 * bindSelection, and child activities report group edits, deletions and additions through the
 * companion result codes.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.Teacher as Group
import com.ll100.leaf.model.Member as Student
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.request.GroupListRequest
import com.ll100.leaf.request.StudentshipListRequest
import app.metadata.Version
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import viewbinding.bindView

@Version(R.layout.activity_studentship_group_list)
open class GroupMainActivity: AccountActivity() {

    companion object {
        /**
         * Child activities set these as result codes, and onActivityResult branches on them;
         * updateResultCode also serves as the request code for group creation.
         */
        val updateResultCode = 101

        val deleteResultCode = 102

        val addResultCode = 103
    }

    val viewPager by bindView<ViewPager>(R.id.group_viewpager)
    val tabLayout by bindView<TabLayout>(R.id.group_tab_layout)
    val studentSelectedButton by bindView<MaterialButton>(R.id.clazz_selected_button)
    val countTextView by bindView<TextView>(R.id.teachership_detail_text)

    /**
     * Read from the intent in onSessionReady and sent with every group and studentship request; it
     * is 0 when the extra is absent.
     */
    var clazzId: Long = 0
        private set
    var teachership: Teachership? = null
        private set
    /**
     * Backs the tab adapter directly, so any change needs a notifyDataSetChanged; after loading,
     * index 0 holds the pseudo group from addAllGroupTab.
     */
    internal val groups = ArrayList<Group>()
    internal val students = ArrayList<Student>()
    internal var selectedStudents: ArrayList<Student> = ArrayList()
        private set
    internal val studentships = mutableListOf<Enrollment>()

    inner class GroupTabAdapter(fm: FragmentManager, private val groups: ArrayList<Group>): FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return groups.size
        }

        override fun getItem(position: Int): Fragment {
            val group = groups[position]
            return StudentWorkathonGroupFragment.newInstance(clazzId, group, selectedStudents, teachership)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return groups[position].name
        }

        // Fragments are cached per group object, not per position.
        override fun getItemId(position: Int): Long {
            // Replacing a group with a new object, as the update branch of onActivityResult does,
            // yields a new id, so the pager builds a fresh fragment for that tab.
            return System.identityHashCode(groups[position]).toLong()
        }
    }

    lateinit var groupTabAdapter: GroupTabAdapter

    private fun openCreateGroup() {
        // Once loaded, groups includes the all-students tab, so a size of 6 means five real groups
        // and creation is refused.
        if (groups.size > 5) {
            showMessage("最多只能创建5个分组")
            return
        }
        startActivityForResult(intentFor<GroupCreateActivity>("clazzId" to clazzId), GroupMainActivity.updateResultCode)
    }

    private fun setupTabs() {
        // Detaching first lets a fresh adapter replace the old one, which the delete branch of
        // onActivityResult relies on to rebuild every tab.
        viewPager.adapter = null
        val fm = supportFragmentManager
        groupTabAdapter = GroupTabAdapter(fm, groups)
        viewPager.adapter = groupTabAdapter
        tabLayout.setupWithViewPager(viewPager)
        groupTabAdapter.notifyDataSetChanged()
    }

    // Puts a pseudo group holding every studentship of the class in front of the real groups
    fun addAllGroupTab() {
        val allGroup = Group()
        allGroup.name = "全部"
        allGroup.studentships = studentships
        // Inserted at index 0 so it becomes the first tab; loadData clears groups before each
        // refill, so each load adds only one such tab.
        groups.add(0, allGroup)

        groupTabAdapter.notifyDataSetChanged()
    }

    fun bindSelection(selectedStudents: List<Student>, group: Group) {
        // The listener is replaced on every call, so the button acts on the latest group and
        // selection; three chosen students show a count of 3.
        countTextView.text = "共选择 ${selectedStudents.size} 人"
        studentSelectedButton.setOnClickListener {
            confirmSelection(selectedStudents, group)
        }
    }

    fun loadGroups(): Observable<ArrayList<Group>> {
        val groupsRequest = GroupListRequest()
        groupsRequest.setPath()
        groupsRequest.setClazz(clazzId)
        return request(groupsRequest)
    }

    open fun loadData() {
        // zip emits only after both requests succeed; if either fails, showError runs and the
        // lists keep their old contents.
        Observable.zip(loadGroups(), loadStudentships(), BiFunction<ArrayList<Group>, ArrayList<Enrollment>, Any> { groups: ArrayList<Group>, studentships: ArrayList<Enrollment> ->
            this.groups.clear()
            this.students.clear()
            this.groups.addAll(groups)
            this.students.addAll(studentships.map { it.student })
            this.studentships.clear()
            this.studentships.addAll(studentships)
            "OK"
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { _: Any ->
            addAllGroupTab()
        }, Consumer { e: Throwable ->
            showError(e)
        })
    }

    fun loadStudentships(): Observable<ArrayList<Enrollment>> {
        val studentshipsRequest = StudentshipListRequest()
        studentshipsRequest.setPath()
        studentshipsRequest.setClazz(clazzId)
        return request(studentshipsRequest)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setupToolbar()
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // selectedStudents is cast without a null check, while teachership becomes null when
        // missing or of another type.
        clazzId = intent.extras!!.getLong("clazzId", 0)
        selectedStudents = intent.extras!!.getSerializable("selectedStudents") as ArrayList<Student>
        intent.extras!!.getLong("groupId")
        teachership = intent.extras!!.getSerializable("teachership") as? Teachership


        // The adapter must exist before loadData, because addAllGroupTab notifies it when the data
        // arrives.
        setupTabs()
        loadData()

        setMenuAction("新建分组", View.OnClickListener {
            openCreateGroup()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data ?: return
        val group = data.getSerializableExtra("group") as Group

        // instantiateItem returns the fragment already attached for the current tab, which lets
        // the update branch push the edited group into it.
        val fragment = groupTabAdapter.instantiateItem(viewPager, viewPager.currentItem) as StudentWorkathonGroupFragment

        if (resultCode == GroupMainActivity.updateResultCode) {
            val index = groups.indexOfFirst { it.id == group.id }
            groups[index] = group
            groupTabAdapter.notifyDataSetChanged()
            fragment.group = group
            fragment.setupAdapter()
        }

        if (resultCode == GroupMainActivity.deleteResultCode) {
            groups.remove(groups.firstOrNull { it.id == group.id })
            setupTabs()
        }

        if (resultCode == GroupMainActivity.addResultCode) {
            groups.add(group)
            groupTabAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        viewPager.adapter?.notifyDataSetChanged()
        super.onResume()
    }

    fun confirmSelection(selectedStudents: List<Student>, group: Group) {
        if (selectedStudents.isEmpty()) {
            showMessage("请选择学生")
            return
        }
        val intent = Intent()
        intent.putExtra("group", group)
        intent.putExtra("clazzId", clazzId)
        val ids = selectedStudents.map { it.id }
        // Maps chosen students back to studentships by student id; students 4 and 9 keep only the
        // studentships whose student id is 4 or 9.
        val selectedStudentships = ArrayList(studentships.filter { ids.contains(it.student.id) })
        intent.putExtra("selectedStudentships", selectedStudentships)
        setResult(PublishMainActivity.PUBLISH_TARGETS_RESULT_CODE, intent)
        finish()
    }
}
