/*
 * Lets a teacher pick students of one class through group tabs and hands the chosen students'
 * studentships back to the calling screen. On create it reads the class id, the preselected
 * students and an optional teachership from the intent, sets up an empty pager, then zips the
 * group and studentship requests. When both arrive, a tab named 全部 that holds every studentship is
 * put in front. Each tab is a GroupStudentListFragment that shares the same selectedStudents list
 * and teachership. Group create, edit and delete screens report back through onActivityResult,
 * which updates groups in place and refreshes the pager.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.v3.api.ListGroupsApi
import com.ll100.leaf.v3.api.ListStudentshipsApi
import com.ll100.leaf.v3.model.Group
import com.ll100.leaf.v3.model.Student
import com.ll100.leaf.v3.model.Studentship
import com.ll100.leaf.v3.model.Teachership
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import layout.binding.annotation.LayoutId
import org.jetbrains.anko.intentFor

@LayoutId(R.layout.activity_studentship_group_list)
open class GroupMainActivity:BaseActivity() {

    /**
     * Stays 0 until onHandleCreate reads the extra, and is then sent to both list requests, to
     * every fragment and to the result intent.
     */
    var clazzId = 0L
    /**
     * The adapter holds this same list object, so any change here needs notifyDataSetChanged or
     * setupTabs before the pager shows it.
     */
    var groups = ArrayList<Group>()
    var students = ArrayList<Student>()
    var selectedStudents = ArrayList<Student>()
    /**
     * Used by the all tab and by confirmSelection, which filters it by the chosen student ids.
     */
    var studentships: MutableList<Studentship> = ArrayList()
    lateinit var groupTabAdapter:GroupTabAdapter
    var teachership: Teachership? = null

    val viewPager: ViewPager by bindView(R.id.group_viewpager)

    val tabLayout: TabLayout by bindView(R.id.group_tab_layout)

    val studentSelectedButton: MaterialButton by bindView(R.id.clazz_selected_button)

    val countTextView: TextView by bindView(R.id.teachership_detail_text)

    companion object {
        // onActivityResult compares the child's result code, not the request code, against these
        // values.
        private var EDIT_GROUP_CODE = 101;
        private var DELETE_GROUP_CODE = 102;
        private var ADD_GROUP_CODE = 103;

        fun getEditGroupCode() = EDIT_GROUP_CODE
        fun getAddGroupCode() = ADD_GROUP_CODE
        fun getDeleteGroupCode() = DELETE_GROUP_CODE

    }

    private fun startCreateGroup() {
        // The count includes the all tab added by addAllGroupTab, so with 5 entries the create
        // screen still opens and with 6 the limit message is shown.
        if (groups.size > 5) {
            showMessage("最多只能创建5个分组")
            return
        }
        startActivityForResult(
            intentFor<GroupCreateActivity>("clazzId" to clazzId)
            , EDIT_GROUP_CODE)
    }

    private fun setupTabs() {
        // 先移除旧的 adapter，再按当前分组重建
        viewPager?.adapter = null

        val fm: FragmentManager = supportFragmentManager
        // The adapter keeps a reference to the groups list itself, not a copy.
        groupTabAdapter = GroupTabAdapter(fm, groups)

        viewPager?.adapter = groupTabAdapter
        tabLayout?.setupWithViewPager(viewPager)
        groupTabAdapter.notifyDataSetChanged()
    }

    inner class GroupTabAdapter(fm: FragmentManager, private val groups: ArrayList<Group>) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val group = groups[position]
            // Every page gets a fresh fragment for the group at that position, and all pages share
            // one selectedStudents list.
            return GroupStudentListFragment.newInstance(clazzId, group, selectedStudents, teachership)
        }

        override fun getCount(): Int {

            return groups.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return groups[position].name
        }
    }

    /**
     * Each call replaces the button's listener, so confirming acts on the list and group from the
     * most recent call.
     */
    fun showSelectionCount(selectedStudents: List<Student>, group: Group) {
        countTextView!!.text = "共选择 ${selectedStudents.size} 人"
        studentSelectedButton?.setOnClickListener {
            confirmSelection(selectedStudents, group)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data is ignored; otherwise the "group" extra must hold a Group or the
        // cast throws.
        if (data == null) return

        val group = data.getSerializableExtra("group") as Group
        val frag = groupTabAdapter.instantiateItem(viewPager!!, viewPager!!.currentItem) as GroupStudentListFragment
        if (resultCode == EDIT_GROUP_CODE) {
            // The edited group replaces the entry with the same id, keeping its tab position and
            // changing only its title and contents.
            val upIndex = groups.indexOfFirst { it.id == group.id }
            groups.set(upIndex, group)
            groupTabAdapter.notifyDataSetChanged()
            frag.updateGroup(group)
            frag.refresh()
        }
        if (resultCode == DELETE_GROUP_CODE) {
            groups.firstOrNull { it.id == group.id }?.let { groups.remove(it) }
            // After a delete the whole adapter is rebuilt instead of only notified, so pages after
            // the removed one are laid out again.
            setupTabs()
        }
        if (resultCode == ADD_GROUP_CODE) {
            // A new group is appended after the all tab and the loaded groups.
            groups.add(group)
            groupTabAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        viewPager.adapter?.notifyDataSetChanged()
        super.onResume()
    }

    fun addAllGroupTab() {
        val allGroup = Group()
        allGroup.name = "全部"
        allGroup.studentships = studentships
        // Inserted at index 0 so the all tab comes first, and it shares the activity's
        // studentships list object.
        groups.add(0, allGroup)
        groupTabAdapter.notifyDataSetChanged()
    }

    fun loadGroups(): Observable<ArrayList<Group>> {
        val groupsApi = ListGroupsApi()
        groupsApi.prepare()
        groupsApi.clazz(clazzId)
        val observable = this.execute(groupsApi)
        return observable
    }

    open fun loadData () {
        // zip waits for both requests; the combiner clears and refills the existing lists so the
        // adapter's reference stays valid, and its "OK" value is discarded. If either request
        // fails, handleError runs and no all tab is added.
        val observable = Observable.zip(
            loadGroups(), loadStudentships(),
            BiFunction<ArrayList<Group>, ArrayList<Studentship>, Any> { groups, studentships ->
                this.groups.clear()
                students.clear()
                this.groups.addAll(groups)
                students.addAll(studentships.map { it.student })
                this.studentships.clear()
                this.studentships.addAll(studentships)
                "OK"
            }
        )
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(
            { addAllGroupTab() }, { handleError(it) })
    }

    fun loadStudentships(): Observable<ArrayList<Studentship>> {
        val studentshipsApi = ListStudentshipsApi()
        studentshipsApi.prepare()
        studentshipsApi.clazz(clazzId)
        val observable = this.execute(studentshipsApi)
        return observable
    }

    override fun onHandleCreate(savedInstanceState: Bundle?) {
        setupToolbar()
        setToolbarColor(ContextCompat.getColor(this, R.color.white))

        // Extras must be present and "selectedStudents" must hold an ArrayList, while the
        // teachership may be missing because of the safe cast.
        clazzId = intent.extras!!.getLong("clazzId", 0)
        selectedStudents = intent.extras!!.getSerializable("selectedStudents") as ArrayList<Student>
        intent.extras!!.getLong("groupId")
        teachership = intent.extras!!.getSerializable("teachership") as? Teachership

        // setupTabs must run before loadData so groupTabAdapter is initialised before
        // addAllGroupTab uses it.
        setupTabs()
        loadData()

        setToolbarAction("新建分组",  View.OnClickListener {
            startCreateGroup()
        })
    }

    fun confirmSelection(selectedStudents: List<Student>, group: Group) {
        // An empty selection shows a message and keeps the screen open. Otherwise, for chosen ids
        // 3 and 7, only studentships whose student id is 3 or 7 are returned.
        if(selectedStudents.isEmpty()) {
            showMessage("请选择学生")
            return
        }
        val selectedData = Intent()
        selectedData.putExtra("group", group)
        selectedData.putExtra("clazzId", clazzId)
        val selectStudentIds = selectedStudents.map { it.id }
        val ships = ArrayList(studentships.filter { it.student.id in selectStudentIds })
        selectedData.putExtra("selectedStudentships", ships)
        setResult(PublishMainActivity.getGroupCode(), selectedData)
        finish()
    }
}
