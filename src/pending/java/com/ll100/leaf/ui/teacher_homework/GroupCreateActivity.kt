/*
 * Runs a screen for creating a student group inside one class. It reads the class id from the
 * launching intent and fetches that class's studentships. It lists them with every entry
 * preselected and lets the user toggle entries. It then sends the group name and the selected
 * studentship ids to the server. The created Group goes back to the caller as the activity result.
 * The selectedStudentships list is both handed to the adapter and read by createGroup when
 * building the request.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import c.k.a.a_2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ll100.bang_talk.R
import com.ll100.leaf.common.BaseActivity
import com.ll100.leaf.v3.api.CreateGroupRequest
import com.ll100.leaf.v3.api.ListStudentshipsApi
import com.ll100.leaf.v3.model.Group
import com.ll100.leaf.v3.model.Studentship
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@a_2(R.layout.activity_new_clazz_group)
class GroupCreateActivity : BaseActivity() {

    val studentsListView by bindView<RecyclerView>(R.id.new_group_list)
    val groupNameEditText by bindView<TextInputEditText>(R.id.new_group_name_et)
    val studentSelectedButton by bindView<MaterialButton>(R.id.clazz_selected_button)

    lateinit var selectStudentShipListAdapter: SelectStudentshipAdapter
    private var clazzId: Long = 0
    private val selectedStudentships = arrayListOf<Studentship>()

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setToolbarTitle("新建分组")
        setToolbarBackgroundColor(ContextCompat.getColor(this, R.color.white))
        // The !! throws if the activity was started without extras, while a missing "clazzId" key
        // quietly yields 0.
        clazzId = intent.extras!!.getLong("clazzId", 0)
        loadStudentships()
    }

    private fun loadStudentships() {
        val request = ListStudentshipsApi()
        request.prepare()
        request.clazzId = clazzId
        // The request's fields are assigned after prepare() and before the call is made.
        callApi(request)
            .a(AndroidSchedulers.mainThread())
            .a({ showStudentships(it) }, { handleError(it) })
    }

    private fun showStudentships(b: ArrayList<Studentship>) {
        // Every student of the class starts out selected
        selectedStudentships.addAll(b)
        // The adapter receives the full class list plus the very same selectedStudentships object
        // that createGroup later reads.
        selectStudentShipListAdapter = SelectStudentshipAdapter(b, selectedStudentships)

        studentsListView.adapter = selectStudentShipListAdapter
        studentsListView.layoutManager = LinearLayoutManager(this)
        // The create button gets its listener only once the list has loaded, so a tap before that
        // does nothing.
        studentSelectedButton.setOnClickListener { createGroup() }
        selectStudentShipListAdapter.a(object : BaseQuickAdapter.h_2 {
            override fun a(baseAdapter: BaseQuickAdapter<Any, BaseViewHolder>?, clickedView: View?, position: Int) {
                // The position is resolved against b, the same list the adapter was built from, so
                // it maps to the shown row.
                onStudentClick(position, b)
            }
        })
    }

    private fun onStudentClick(position: Int, list: List<Studentship>) {
        selectStudentShipListAdapter.toggle(list[position])
    }

    private fun createGroup() {
        // The loading indicator is shown before validation, so each early return below has to hide
        // it again.
        showLoading("正在创建")
        val groupName = groupNameEditText.text.toString()
        // This is an alias, not a copy, so the request reflects whatever the selection holds at
        // tap time.
        val studentshipList = selectedStudentships

        if (groupName.isEmpty()) {
            hideLoading()
            showMessage("分组名不能为空")
            return
        }
        if (studentshipList.isEmpty()) {
            hideLoading()
            showMessage("学生不能为空")
            return
        }
        val request = CreateGroupRequest()
        // The ids keep the order of the selection list, for example [7, 3] when studentship 7 was
        // selected before 3.
        val studentshipListId = studentshipList.map { it.id }
        request.prepare()
        request.clazzId = clazzId
        request.name = groupName
        request.studentshipIds = studentshipListId
        callApi(request)
            .a(AndroidSchedulers.mainThread())
            .a({
                hideLoading()
                finishWithGroup(it)
            }, { handleError(it) })
    }

    private fun finishWithGroup(group: Group) {
        val intent = Intent()
        intent.putExtra("group", group)
        // The caller receives the new Group under the "group" key, tagged with GroupMainActivity's
        // create result code.
        setResult(GroupMainActivity.createResultCode(), intent)
        finish()
    }

}
