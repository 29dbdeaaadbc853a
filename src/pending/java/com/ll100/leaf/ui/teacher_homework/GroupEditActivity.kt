/*
 * Runs a screen for editing or deleting an existing group of a class. It reads the Group and the
 * class id from the intent, prefills the name and fetches all studentships of the class. It
 * preselects those the group already contains. Saving sends an UpdateGroupRequest built from the
 * name field and the adapter's current selection. A toolbar action asks for confirmation before
 * sending a DeleteGroupRequest. Both paths end in finishWithResult, which returns the group with
 * GroupMainActivity's update or delete result code. The lateinit group must be set in initView
 * before any of these run.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.DialogInterface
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
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.common.BaseActivity
import com.ll100.leaf.v3.api.DeleteGroupRequest
import com.ll100.leaf.v3.api.ListStudentshipsApi
import com.ll100.leaf.v3.api.UpdateGroupRequest
import com.ll100.leaf.v3.model.Group
import com.ll100.leaf.v3.model.Studentship
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import kotterknife.bindView

@a_2(R.layout.activity_new_clazz_group)
class GroupEditActivity : BaseActivity() {

    val studentshipsRecycle by bindView<RecyclerView>(R.id.new_group_list)
    val groupNameEditText by bindView<TextInputEditText>(R.id.new_group_name_et)
    private val groupNameLayout by bindView<TextInputLayout>(R.id.new_group_name_layout)
    val studentSelectedButton by bindView<MaterialButton>(R.id.clazz_selected_button)

    lateinit var group: Group
    lateinit var selectStudentShipListAdapter: SelectStudentshipAdapter
    private var clazzId: Long = 0

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setToolbarTitle("编辑分组")
        setToolbarBackgroundColor(ContextCompat.getColor(this, R.color.white))
        addToolbarAction("删除分组", View.OnClickListener { confirmDelete() })
        val extras = intent.extras!!
        // The cast throws if the "group" extra is missing or is not a Group, so callers must pass
        // one.
        group = extras.getSerializable("group") as Group
        clazzId = extras.getLong("clazzId", 0)

        groupNameEditText.setText(group.name)
        groupNameEditText.requestFocus()
        loadStudentships()
    }

    private fun confirmDelete() {
        val builder = AlertDialog.Builder(this)
        // The dialog is not cancelable, so it closes only through its two buttons.
        builder.setCancelable(false)
        builder.setMessage("是否确定删除该分组")
        builder.setPositiveButton(
            "确定",
            DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                deleteGroup()
            })
        // The negative button has an empty handler, so it only closes the dialog and leaves the
        // group untouched.
        builder.setNegativeButton("取消", DialogInterface.OnClickListener { _, _ -> })
        showAlert(builder)
    }

    private fun deleteGroup() {
        showLoading("正在删除")
        val request = DeleteGroupRequest()
        request.prepare()
        request.clazzId = clazzId
        // The request is given the whole Group object rather than only an id.
        request.group = group
        callApi(request)
            .a(AndroidSchedulers.mainThread())
            .a(Action { hideLoading() })
            .a({ finishWithResult(GroupMainActivity.deleteResultCode()) }, { handleError(it) })
    }

    private fun loadStudentships() {
        val request = ListStudentshipsApi()
        request.prepare()
        request.clazzId = clazzId
        callApi(request)
            .a(AndroidSchedulers.mainThread())
            .a({ showStudentships(it) }, { handleError(it) })
    }

    private fun showStudentships(b: ArrayList<Studentship>) {
        // The preselection keeps the fetched instances from b rather than the group's own objects,
        // so the adapter toggles the same items it displays. It relies on Studentship equality.
        // For example, if the group holds A and C and the class returns A, B and C, the selection
        // becomes [A, C]. Group members that are absent from b are dropped.
        val studentships = group.studentships
        val selectedStudentships = arrayListOf<Studentship>()
        b.forEach {
            if (studentships.contains(it)) {
                selectedStudentships.add(it)
            }
        }
        selectStudentShipListAdapter = SelectStudentshipAdapter(b, selectedStudentships)
        studentshipsRecycle.adapter = selectStudentShipListAdapter
        studentshipsRecycle.layoutManager = LinearLayoutManager(this)
        // The save button gets its listener only after the studentships load, so a tap before that
        // does nothing.
        studentSelectedButton.setOnClickListener({ updateGroup() })
        selectStudentShipListAdapter.a(object : BaseQuickAdapter.h_2 {
            override fun a(baseAdapter: BaseQuickAdapter<Any, BaseViewHolder>?, clickedView: View?, position: Int) {
                // The position indexes into b, the list the adapter was built from.
                onStudentClick(position, b)
            }
        })
    }

    private fun onStudentClick(position: Int, list: List<Studentship>) {
        selectStudentShipListAdapter.toggle(list[position])
    }

    private fun updateGroup() {
        showLoading("正在修改")
        // The selection is read from the adapter's property, not from the local list built in
        // showStudentships.
        val selectedStudentships: ArrayList<Studentship> = selectStudentShipListAdapter.selectedStudentships
        val request = UpdateGroupRequest()
        request.prepare()
        request.clazzId = clazzId
        request.group = group
        request.name = groupNameEditText.text.toString()
        val ids = selectedStudentships.map { it.id }
        request.setStudentshipIds(ids)
        callApi(request)
            .a(AndroidSchedulers.mainThread())
            .a(Action { hideLoading() })
            .a({
                // The server's returned group replaces the stored one, so the caller receives the
                // updated name and members.
                group = it
                finishWithResult(GroupMainActivity.updateResultCode())
            }, { handleError(it) })
    }

    private fun finishWithResult(resultCode: Int) {
        val intent = Intent()
        // Every result, whether for an update or a delete, carries the current group under the
        // "group" key.
        intent.putExtra("group", group)
        setResult(resultCode, intent)
        finish()
    }
}
