/*
 * Lets a teacher choose which classes, or which students within a class, get a homework, then
 * passes that choice on. A refresh loads the teacher's teacherships and groups them by subject
 * name in first-seen order. The grouped list goes to the adapter, which shares the selectedTargets
 * list with this screen. Tapping a teachership opens a group picker for a result, and its reply
 * replaces that class's entry in selectedTargets before the summary line is recomputed. The bottom
 * button either starts publishing or returns the targets that came in with the intent.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.v3.api.TeacherClazzRequest
import com.ll100.leaf.v3.model.ChoseCourseware
import com.ll100.leaf.v3.model.Group
import com.ll100.leaf.v3.model.Studentship
import com.ll100.leaf.v3.model.Teachership
import d.a.n.c.a_2
import d.a.p.d_2
import f.b
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable
import java.util.LinkedHashMap
import java.util.LinkedList

@c.k.a.a_2(R.layout.fragment_teacher_clazz)
class ClazzListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView by b<RecyclerView>(R.id.list)
    val swipeRefreshLayout by b<SwipeRefreshLayout>(R.id.clazz_swipe_refresh_layout)
    val teachershipDetailTextView by b<TextView>(R.id.teachership_detail_text)
    val teachershipSelectedButton by b<MaterialButton>(R.id.clazz_selected_button)
    private var adapter: TargetListAdapter? = null
    /**
     * Each entry is a subject name paired with that subject's teacherships. The adapter holds this
     * same list object, so it is cleared and refilled in place rather than reassigned.
     */
    val clazzGroups: MutableList<Pair<String, List<Teachership>>> = LinkedList()
    var teacherships: MutableList<Teachership> = ArrayList<Teachership>()
        private set

    /**
     * Reassigned in initView before setupRecyclerView runs, so the adapter receives the intent's
     * list. Later changes mutate it in place so that shared reference stays valid.
     */
    var selectedTargets: MutableList<Workathoner> = ArrayList<Workathoner>()
        private set

    /**
     * Stays -1 when the intent carries no subjectId.
     */
    private var subjectId: Long = -1

    private var choseCoursewares: ArrayList<ChoseCourseware>? = null

    /**
     * Called with the adapter's new selection. It refreshes rows 0 until clazzGroups.size, one row
     * per subject group, and then recomputes the summary.
     */
    private fun updateTargets(targets: List<Workathoner>) {
        selectedTargets.clear()
        selectedTargets.addAll(targets)
        adapter!!.notifyItemRangeChanged(0, clazzGroups.size)
        refreshSummary()
    }

    private fun setupRecyclerView() {
        // The adapter's second lambda argument is ignored; the trailing lambda handles a tap on a
        // single teachership.
        adapter = TargetListAdapter(clazzGroups, selectedTargets, subjectId, { targets, _ -> updateTargets(targets) } ) { teachership ->
            addOrReplaceTarget(teachership)
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun refreshSummary() {
        // Whole classes count all their students, partial selections count only the chosen ones
        val existStudents = selectedTargets
            .filter { !it.studentships.isEmpty() }

        val pooledClazz = selectedTargets
            .filter { it.studentships.isEmpty() }
        val pooledClazzes = pooledClazz
            .map { it.teachership }
            .map { it.clazz }
        val studentshipsInPooledClazzCount = pooledClazzes.sumBy { it.studentshipsCount }

        val withTempClazz = existStudents.flatMap { it.studentships }
        // For example, one whole class of 30 students plus one target with 4 chosen students shows
        // 2 classes and 34 students.
        val totalStudents = studentshipsInPooledClazzCount +  withTempClazz.size
        teachershipDetailTextView.text = "已选择 ${selectedTargets.size} 个班级 共 $totalStudents 个学生"
    }

    private fun addOrReplaceTarget(teachership: Teachership) {
        // At most one target per teachership is kept, so firstOrNull finds that class's current
        // selection, if any.
        val existedPublishTarget = selectedTargets.firstOrNull{ it.teachership.id == teachership.id }
        val preSelected = existedPublishTarget?.studentships ?: listOf()
        // Falls back to 0 when the class has no existing target or that target has no group.
        val groupId = existedPublishTarget?.group?.id ?: 0L
        // The same code serves as the request code here and as the result code checked in
        // onActivityResult.
        val requestCode = PublishMainActivity.publishTargetsCode;

        val bundle = Bundle()
        // Entries without a value are left out of the bundle
        arrayOf(
            "teachership" to existedPublishTarget?.teachership,
            "clazzId" to teachership.clazz.id,
            "selectedStudents" to preSelected.map { it.student },
            "groupId" to groupId
        ).forEach { (key, value) ->
            if (value != null) {
                bundle.putAll(bundleOf(key to value))
            }
        }
        startActivityForResult(intentFor<GroupMainActivity>().putExtras(bundle), requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code, not the request code, is compared, so any child finishing with
        // publishTargetsCode counts as a group pick. Its extras must hold clazzId, group and
        // selectedStudentships, or the casts and !! throw.
        if(resultCode == PublishMainActivity.publishTargetsCode) {
            val extras = data!!.extras!!
            val clazzId = extras.getLong("clazzId")
            val group = extras.getSerializable("group") as Group
            val selectedStudentships = extras.getSerializable("selectedStudentships") as MutableList<Studentship>
            // Needs teacherships to already contain the returned class, so a refresh must have
            // completed first.
            val teachership = teacherships.firstOrNull { it.clazz.id == clazzId }!!
            // Removing before adding keeps one target per teachership, replacing any earlier pick
            // for that class.
            selectedTargets.removeAll{ it.teachership.id == teachership.id }
            val t = Workathoner(teachership, selectedStudentships, group)
            selectedTargets.add(t)
            adapter!!.notifyDataSetChanged()
            refreshSummary()
        }
    }

    override fun initView(bundle: Bundle?) {
        initToolbar()
        setToolbarTitle("选择班级")

        setToolbarColor(ContextCompat.getColor(this, R.color.white))

        // A missing or wrongly typed extra gives an empty list.
        selectedTargets = intent.getSerializableExtra("selectPublishTargets") as? ArrayList<Workathoner> ?: ArrayList()
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<ChoseCourseware>
        subjectId = intent.getLongExtra("subjectId", -1)

        setupRecyclerView()
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner is shown and the first load starts once the view is attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
        refreshSummary()

        // The button's role is fixed here. An empty start means it launches publishing; a
        // non-empty start means this screen is editing existing targets and hands them back.
        if (selectedTargets.isEmpty()) {
            teachershipSelectedButton.setOnClickListener {
                goToPublish(selectedTargets)
            }
        } else {
            teachershipSelectedButton.setOnClickListener {
                val resultIntent = Intent()
                resultIntent.putExtra("publishTargets", selectedTargets as Serializable)
                setResult(PublishMainActivity.publishTargetsCode, resultIntent)
                finish()
            }
        }
    }

    /**
     * Emptiness is checked on selectedTargets, not on the targets argument. On success it launches
     * PublishMainActivity with request code 0 and finishes at once, so no result comes back here.
     */
    fun goToPublish(targets: List<Workathoner>) {
        if (!selectedTargets.isEmpty()) {
            startActivityForResult(
                intentFor<PublishMainActivity>(
                    "publishTargets" to (targets as Serializable),
                    "choseCoursewares" to (choseCoursewares ?: arrayListOf<ChoseCourseware>())
                ),
                0
            )
            finish()
        } else {
            showMessage("请选择需要布置作业的学生或班级")
        }
    }

    override fun onRefresh() {
        val apiRequest = TeacherClazzRequest()
        apiRequest.prepare()
        sendRequest(apiRequest)
                .a(a_2.a())
                .a(d_2<ArrayList<Teachership>> { model ->
                    clazzGroups.clear()
                    teacherships.clear()
                    teacherships.addAll(model)
                    // LinkedHashMap keeps subjects in the order first seen. For example,
                    // teacherships for Math, English, Math yield two groups: Math with two
                    // entries, then English.
                    val clazzMap = LinkedHashMap<String, MutableList<Teachership>>()
                    model.forEach {
                        clazzMap.getOrPut(it.subjectName) {
                            ArrayList()
                        }.add(it)
                    }
                    clazzGroups.addAll(clazzMap.toList())
                    adapter!!.notifyDataSetChanged()
                    swipeRefreshLayout.isRefreshing = false
                }, d_2<Throwable> {
                    swipeRefreshLayout.isRefreshing = false
                    handleError(it)
                })
    }

}
