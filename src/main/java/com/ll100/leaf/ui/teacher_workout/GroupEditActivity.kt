/*
 * Edits or deletes an existing group of one class. The group and class id come from the intent
 * extras, the class's enrollments are fetched, and the enrollments already in the group are
 * preselected in a list whose rows can be toggled. Saving sends the name and the adapter's current
 * selection as an update. Deleting first passes through a confirmation dialog. Both requests
 * dismiss their progress dialog when they end, either way. On success each finishes with its own
 * result code plus the group, so the caller can tell an update from a delete.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.Teacher as Group
import com.ll100.leaf.request.ClazzGroupDeleteRequest
import com.ll100.leaf.request.GroupUpdateRequest
import com.ll100.leaf.request.StudentshipListRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import viewbinding.bindView
import app.metadata.Version

@Version(R.layout.activity_new_clazz_group)
class GroupEditActivity : AccountActivity() {
    /**
     * Set in onSessionReady from the intent. After a successful save it is replaced by the
     * server's copy, so the result intent carries the updated group.
     */
    lateinit var group: Group
    lateinit var selectStudentShipListAdapter: SelectStudentshipAdapter

    val studentshipsRecycle: RecyclerView by bindView(R.id.new_group_list)
    val groupNameEditText: TextInputEditText by bindView(R.id.new_group_name_et)
    val groupNameLayout by bindView<TextInputLayout>(R.id.new_group_name_layout)
    val studentSelectedButton: MaterialButton by bindView(R.id.clazz_selected_button)
    private var clazzId: Long = 0

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("编辑分组")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // The menu action only opens the confirmation dialog; deletion itself happens in
        // deleteGroup.
        setMenuAction("删除分组",View.OnClickListener { view :View ->
            showDeleteConfirmDialog()
        })
        // The !! throws if the activity was started without extras, and the cast requires "group"
        // to hold a serialized Group.
        val args = intent.extras!!
        this.group = args.getSerializable("group") as Group
        this.clazzId = args.getLong("clazzId", 0)
        groupNameEditText.setText(group.name)
        groupNameEditText.requestFocus()
        loadStudents()
    }

    private fun loadStudents() {
        val request = StudentshipListRequest().apply {
            setPath()
            setClazz(clazzId)
        }

        request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<Enrollment>> {
            bindStudents(it)
        }, this::showError)
    }

    private fun bindStudents(list: ArrayList<Enrollment>) {
        val userShip= group.studentships
        // Preselection relies on contains, that is Enrollment equality. A group member missing
        // from the fetched class list is left out of the selection, and the result is a new list
        // rather than the group's own.
        val selected=list.filterTo(arrayListOf(), {
            userShip.contains(it)
        })
         selectStudentShipListAdapter = SelectStudentshipAdapter(list, selected)
        studentshipsRecycle.adapter = selectStudentShipListAdapter
        studentshipsRecycle.layoutManager = LinearLayoutManager(this)

        studentSelectedButton.setOnClickListener {
            saveGroup()
        }

        selectStudentShipListAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                // The position indexes the fetched list, the same one the adapter was built from.
                toggleStudent(position, list)
            }
        })
    }


    private fun toggleStudent(position: Int, list: List<Enrollment>) {
        this.selectStudentShipListAdapter.toggleStudentship(list[position])
    }

    private fun saveGroup() {
        this.showProgressDialog("正在修改")
        // The selection is read from the adapter at the moment of the press, so it reflects every
        // toggle made so far.
        val selectedStudentships = this.selectStudentShipListAdapter.getSelectedStudentships()
        val request = GroupUpdateRequest().apply {
            setPath()
            setClazz(clazzId)
            setGroup(this@GroupEditActivity.group)
            setName(groupNameEditText.text.toString())
            // Only the ids are added to the request, not the enrollment objects.
            this.addStudentshipIds(selectedStudentships.map { it.id })
        }
        // doOnTerminate fires on both completion and error, so the progress dialog closes on
        // either outcome without code in each handler.
        request(request).observeOn(AndroidSchedulers.mainThread()).doOnTerminate(Action { dismissDialog() }).subscribe(Consumer<Group> {
            group = it
            this.finishWithResultCode(GroupMainActivity.updateResultCode)
        }, this::showError)
    }

    private fun showDeleteConfirmDialog() {
        val builder = AlertDialog.Builder(this)
        // Because the dialog cannot be cancelled, the user must press one of the two buttons. The
        // negative button does nothing beyond closing it.
        builder.setCancelable(false)
        builder.setMessage("是否确定删除该分组")
        builder.setPositiveButton("确定") { _, _ -> deleteGroup() }
        builder.setNegativeButton("取消") { _, _ -> }
        this.showBuilderDialog(builder)
    }

    private fun deleteGroup() {
        this.showProgressDialog("正在删除")
        val request = ClazzGroupDeleteRequest().apply {
            prepare()
            setClazz(clazzId)
            setGroup(this@GroupEditActivity.group)
        }
        request(request).observeOn(AndroidSchedulers.mainThread()).doOnTerminate(Action { dismissDialog() }).subscribe(Consumer<Group> {
            // The deleted group in the response is ignored, so the result intent carries the group
            // as it was before deletion.
            finishWithResultCode(GroupMainActivity.deleteResultCode)
        }, this::showError)
    }

    private fun finishWithResultCode(resultCode: Int) {
        val intent = Intent()
        // Depending on the path, this is either the server's updated copy from saveGroup or the
        // group originally passed in.
        intent.putExtra("group", group)
        setResult(resultCode, intent)
        finish()
    }
}
