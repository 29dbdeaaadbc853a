/*
 * Builds a new group inside one class and hands it back to the screen that opened this one. Once
 * the session is ready, the class id is read from the intent and that class's enrollments are
 * fetched. The fetched enrollments are shown in a list whose rows can be toggled. The item and
 * button listeners are attached only after that fetch succeeds, so the create button has no click
 * handler until then. On success, the created group goes back in the result intent and the screen
 * closes.
 */
package com.ll100.leaf.ui.teacher_workout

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
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.Teacher as Group
import com.ll100.leaf.request.ClazzGroupCreateRequest
import com.ll100.leaf.request.StudentshipListRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import viewbinding.bindView
import app.metadata.Version

@Version(R.layout.activity_new_clazz_group)
class GroupCreateActivity : AccountActivity() {
    val studentsListView: RecyclerView by bindView(R.id.new_group_list)
    val groupNameEditText: TextInputEditText by bindView(R.id.new_group_name_et)
    val studentSelectedButton: MaterialButton by bindView(R.id.clazz_selected_button)
    lateinit var selectStudentShipListAdapter: SelectStudentshipAdapter

    private var clazzId: Long = 0
    /**
     * Holds the enrollments counted as chosen. It starts empty, is filled by setupStudentList, and
     * createGroup reads it directly to build the request.
     */
    private var selectedStudentships= arrayListOf<Enrollment>()

    private fun finishWithGroup(group: Group) {
        val intent = Intent()
        intent.putExtra("group", group)
        setResult(GroupMainActivity.addResultCode, intent)
        finish()
    }

    private fun setupStudentList(list: ArrayList<Enrollment>) {
        // Every fetched enrollment starts out selected. For example, if 30 enrollments load and
        // nothing is toggled, all 30 ids are sent.
        selectedStudentships.addAll(list)
        // The adapter receives this same selection list object, which createGroup later reads.
        selectStudentShipListAdapter = SelectStudentshipAdapter(list, selectedStudentships)
        studentsListView.adapter = selectStudentShipListAdapter
        studentsListView.layoutManager = LinearLayoutManager(this)

        selectStudentShipListAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                // The position indexes the fetched list the adapter was built from, so it maps
                // straight to one enrollment.
                toggleStudent(position, list)
            }
        })

        studentSelectedButton.setOnClickListener {
            createGroup()
        }
    }

    private fun toggleStudent(position: Int, list: List<Enrollment>) {
        this.selectStudentShipListAdapter.toggleStudentship(list[position])
    }

    private fun createGroup() {
        // The progress dialog opens before validation, so each rejected branch below must dismiss
        // it itself before returning.
        this.showProgressDialog("正在创建")
        val name: String = groupNameEditText.text.toString()
        val list= selectedStudentships
        when {
            // A blank edit text gives an empty string, and the request is never sent.
            name.isEmpty() -> {
                this.dismissDialog()
                showMessage("分组名不能为空")
                return
            }
            list.isEmpty() -> {
                this.dismissDialog()
                showMessage("学生不能为空")
                return
            }
            else -> {
                val request= ClazzGroupCreateRequest().apply {
                    prepare()
                    setClazz(clazzId)
                    setName(name)
                    // Only the enrollment ids are sent, not the enrollment objects.
                    setStudentshipIds(list.map { it.id })
                }
                request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Group> { group ->
                    this.dismissDialog()
                    // The group returned by the server is what the caller receives under the
                    // "group" key.
                    this.finishWithGroup(group)
                },  this::showError)
            }
        }

    }

    private fun loadStudents() {
        val request = StudentshipListRequest().apply {
            setPath()
            setClazz(clazzId)
        }
        request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<Enrollment>> {
            setupStudentList(it)
        }, this::showError)
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("新建分组")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        val args = intent.extras!!
        // A missing key yields 0, and that 0 is then sent as the class id in both requests.
        this.clazzId = args.getLong("clazzId", 0)
        loadStudents()
    }
}
