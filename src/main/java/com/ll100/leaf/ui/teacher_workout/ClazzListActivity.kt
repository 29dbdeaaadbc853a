/*
 * Lets a teacher choose classes, and optionally a group or specific students within each class, as
 * targets for publishing homework. Once the session is ready it reads any earlier targets, the
 * chosen coursewares and a subject id from the intent, builds the adapter, and starts a refresh
 * that loads teacherships and groups them by subject name. Tapping a class opens GroupMainActivity
 * for a result, and the returned group and students replace that class's target. The bottom button
 * either hands the targets back to the caller or moves on to PublishMainActivity, depending on
 * whether targets arrived in the intent.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.google.android.material.button.MaterialButton
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Teaching
import com.ll100.leaf.model.Enrollment as Studentship
import com.ll100.leaf.model.Teacher as Group
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.request.TeachershipInfoRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList

@Version(R.layout.fragment_teacher_clazz)
class ClazzListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
	private var adapter: SubjectTeachershipAdapter? = null
	private val teacherships = mutableListOf<Teaching>()
	/**
	 * Pairs of subject name and that subject's teacherships. The adapter holds this same list, so
	 * it is cleared and refilled in place rather than reassigned.
	 */
	private val teachershipGroups: MutableList<Pair<String, List<Teaching>>> = LinkedList()
	/**
	 * Reassigned from the intent in onSessionReady before setupAdapter runs, so the adapter
	 * receives the incoming list rather than this empty one.
	 */
	private var selectedTargets: MutableList<PublishTarget> = mutableListOf()
	private var coursewares: ArrayList<CoursewareEntry>? = null
	private var subjectId: Long = -1L

	val recyclerView: RecyclerView by bindView(R.id.list)
	val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)
	val teachershipDetailTextView: TextView by bindView(R.id.teachership_detail_text)
	val studentSizeTextView: TextView by bindView(R.id.homework_redo_text)
	val teachershipSelectedButton: MaterialButton by bindView(R.id.clazz_selected_button)

	private fun setupAdapter() {
		adapter = SubjectTeachershipAdapter(teachershipGroups, selectedTargets, subjectId,
			{ targets, _ -> updateTargets(targets) },
			{ teachership ->
				openGroupActivity(teachership)
			})
		recyclerView.adapter = adapter
		recyclerView.layoutManager = LinearLayoutManager(this)
	}

	private fun updateSummary() {
		// A target with no picked studentships counts as the whole class
		// (clazz.studentshipsCount); otherwise only its picked students count. For example, class
		// A with 40 students and no picks plus class B with 3 picked students gives 43.
		val haveStudentsTargets = selectedTargets.filter { it.studentships.isNotEmpty() }
		val noStudentsTargets = selectedTargets.filter { it.studentships.isEmpty() }
		val studentsCount = noStudentsTargets.map { it.teachershipInfo }.map { it.clazz }.sumBy { it.studentshipsCount }
		val selectedStudentships = mutableListOf<Studentship>()
		haveStudentsTargets.forEach {
			selectedStudentships.addAll(it.studentships)
		}

		val totalCount = studentsCount + selectedStudentships.size
		teachershipDetailTextView.text = "已选择 ${selectedTargets.size} 个班级"
		studentSizeTextView.text = "共 $totalCount 个学生"
	}

	private fun updateTargets(targets: List<PublishTarget>) {
		selectedTargets.clear()
		selectedTargets.addAll(targets)
		// Redraws the first teachershipGroups.size adapter items so the selection state shown
		// matches the new targets.
		adapter!!.notifyItemRangeChanged(0, teachershipGroups.size)
		updateSummary()
	}

	private fun openGroupActivity(allShip: Teaching) {
		// 找到之前已选的该班级的配置（小组和学生）
		val selectedTarget = selectedTargets.find { it.teachershipInfo.teachership.id == allShip.teachership.id }
		val selectedStudents = selectedTarget?.studentships ?: listOf()
		val selectedGroup = selectedTarget?.group
		// 0 is passed when the class has no chosen group yet.
		val groupId = selectedGroup?.id ?: 0L
		val requestCode = PublishMainActivity.PUBLISH_TARGETS_RESULT_CODE
		// 只放入值不为空的参数
		val bundle = Bundle()
		// teachership is null when this class has no target yet, so GroupMainActivity then
		// receives no "teachership" extra.
		arrayOf("teachership" to selectedTarget?.teachershipInfo?.teachership, "clazzId" to allShip.clazz.id, "selectedStudents" to selectedStudents.map { it.student }, "groupId" to groupId).forEach {
			if (it.second != null) {
				bundle.putAll(bundleOf(it.first to it.second!!))
			}
		}
		startActivityForResult(intentFor<GroupMainActivity>().putExtras(bundle), requestCode)
	}

	override fun onRefresh() {
		val request = TeachershipInfoRequest()
		request.setTeachershipInfosPath()
		request(request)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ teachershipInfos ->
				teachershipGroups.clear()
				teacherships.clear()
				teacherships.addAll(teachershipInfos)
				// groupBy keeps subjects in the order they first appear in the response.
				teachershipGroups += teacherships.groupBy {
					it.teachership.subjectName
				}.toList()
				adapter!!.notifyDataSetChanged()
				swipeRefreshLayout.isRefreshing = false
			}, {
				swipeRefreshLayout.isRefreshing = false
				showErrorAndFinish(it)
			})
	}

	override fun onSessionReady(state: Bundle?) {
		setupToolbar()
		setToolbarTitle("选择班级")
		setStatusBarColor(ContextCompat.getColor(this, R.color.white))

		// A missing or wrongly typed extra falls back to an empty list.
		selectedTargets = (intent.getSerializableExtra("selectPublishTargets") as? ArrayList<PublishTarget>?) ?: arrayListOf()
		coursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<CoursewareEntry>?
		subjectId = intent.getLongExtra("subjectId", -1L)

		setupAdapter()
		swipeRefreshLayout.setOnRefreshListener(this)
		// Posting defers the work until the layout is attached, so the refreshing spinner is
		// visible during the first load.
		swipeRefreshLayout.post {
			swipeRefreshLayout.isRefreshing = true
			onRefresh()
		}
		updateSummary()

		// 已传入发布对象时直接返回所选结果，否则进入发布页面
		if (selectedTargets.isNotEmpty()) {
			teachershipSelectedButton.setOnClickListener {
				val resultIntent = Intent().apply {
					putExtra("publishTargets", selectedTargets as Serializable)
				}
				setResult(PublishMainActivity.PUBLISH_TARGETS_RESULT_CODE, resultIntent)
				finish()
			}
		} else {
			teachershipSelectedButton.setOnClickListener {
				goPublish(selectedTargets)
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// PublishMainActivity.PUBLISH_TARGETS_RESULT_CODE serves both as the request code sent in openGroupActivity
		// and as the result code checked here.
		if (resultCode == PublishMainActivity.PUBLISH_TARGETS_RESULT_CODE) {
			// 将更新的班级配置保存
			data!!.extras!!.run {
				// The "clazzId" extra is matched against clazz.id, so the class must already be in
				// the loaded teacherships or the !! below throws.
				val teachershipId = getLong("clazzId")
				val group = getSerializable("group") as Group
				val selectedStudentships = getSerializable("selectedStudentships") as MutableList<Studentship>
				val selectTeachership = teacherships.find { it.clazz.id == teachershipId }!!
				// Dropping any earlier target for the same teachership keeps at most one target
				// per class before the new one is added.
				selectedTargets.removeAll { it.teachershipInfo.teachership.id == selectTeachership .teachership.id }
				selectedTargets.add(PublishTarget(selectTeachership, selectedStudentships, group))
				adapter!!.notifyDataSetChanged()
				updateSummary()
			}
		}
	}

  /**
   * Returns the live list, so callers see later changes.
   */
  fun getSelectedTargets() = selectedTargets

  fun getTeachershipGroups() = teachershipGroups

  fun getTeacherships() = teacherships

	/**
	 * Called here only with selectedTargets, so the emptiness check and the extra describe the
	 * same list.
	 */
	fun goPublish(targets: List<PublishTarget>) {
		if (selectedTargets.isEmpty()) {
			showMessage("请选择需要布置作业的学生或班级")
			return
		}

		val choseCoursewares = coursewares ?: arrayListOf()

		startActivityForResult(intentFor<PublishMainActivity>(
			"publishTargets" to targets as Serializable,
			"choseCoursewares" to choseCoursewares as Serializable), 0)
		// Closing this screen means going back from the publish page skips the class list.
		finish()
	}
}
