/*
 * Lets a teacher build and publish a homework assignment from chosen coursewares, target classes
 * or students, a publish time, a deadline, a stage, a remark and a test-paper toggle. Coursewares
 * and targets come in through the launching intent and are later replaced by results from
 * PublishCoursewareContainerActivity and ClazzListActivity. Edits to the courseware list go
 * through the adapter's data observer, which refreshes the estimated duration. Every date choice
 * opens a date dialog followed by a time dialog. Publishing first validates locally, then sends a
 * workathon request and a homework request, and on success logs tracking events, posts a
 * RefreshEvent and hands off to PublishResultHandler.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.ll100.bang_talk.R
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.common.BaseActivity
import com.ll100.leaf.model.Errors
import com.ll100.leaf.ui.common.widget.CustomDatePickerDialog
import com.ll100.leaf.utils.TimeFormatter
import com.ll100.leaf.v3.api.PublishHomeworkRequest
import com.ll100.leaf.v3.api.PublishWorkathonRequest
import com.ll100.leaf.v3.model.ChoseCourseware
import com.ll100.leaf.v3.model.Workathon

import java.io.Serializable

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

@c.k.a.a_2(R.layout.activity_teacher_workathon_preview)
class PublishMainActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    /**
     * -1 means no subject is known. The value is set from the courseware picker's result, reset
     * when the courseware list becomes empty, and forwarded to ClazzListActivity.
     */
    var subjectId: Long = -1
    /**
     * Mutated in place after creation, never reassigned, so the same ArrayList instance passed to
     * PublishCoursewareAdapter's constructor is the one that onActivityResult and deletions
     * modify.
     */
    var choseCoursewares = arrayListOf<ChoseCourseware>()
        private set
    lateinit var publishCoursewareRecycleAdapter: PublishCoursewareAdapter
    var publishTargets = arrayListOf<PublishTarget>()
        private set
    /**
     * Mirrors the switch through onCheckedChanged and is sent as the test-paper flag. It starts
     * true whatever the switch first shows.
     */
    var switchChecked = true
        private set
    /**
     * Filled by validateInputs, or replaced by the server's errors on an invalid-request failure.
     * showErrors reads the keys "workathoners", "coursewares" and "deadline_at".
     */
    var errors = Errors()
    /**
     * Stays null until the user picks a deadline or the default is applied, and validateInputs
     * rejects publishing while it is null.
     */
    var deadlineTime: DateTime? = null
    /**
     * Defaults to the moment the activity object was created. It is the earliest date the deadline
     * picker allows.
     */
    var publishedTime: DateTime = DateTime.now()
    /**
     * Holds the value side of a Workathon.stageList() entry, while stageTextView shows the
     * matching key.
     */
    var stage: String = "home"

    val studentItem: RelativeLayout by f.a_2.b(this, R.id.teacher_workathon_preview_student_item)
    val publishedTimeItem: RelativeLayout by f.a_2.b(this, R.id.teacher_workathon_preview_published_time_item)
    val studentNumberTextView: TextView by f.a_2.b(this, R.id.teacher_workathon_preview_student_item_number)
    val publishedTimeTextView: TextView by f.a_2.b(this, R.id.teacher_workathon_preview_published_time_item_time)
    val remarkEditText: EditText by f.a_2.b(this, R.id.teacher_workathon_preview_remark)
    val coursewareRecycleView: RecyclerView by f.a_2.b(this, R.id.teacher_workathon_preview_list)
    val deadlineTimeItem: RelativeLayout by f.a_2.b(this, R.id.teacher_workathon_preview_deadline_item)
    val deadlineTextView: TextView by f.a_2.b(this, R.id.teacher_workathon_preview_deadline_item_time)
    val stageItem: RelativeLayout by f.a_2.b(this, R.id.teacher_workathon_preview_student_stage_item)
    val stageTextView: TextView by f.a_2.b(this, R.id.teacher_workathon_preview_student_item_stage_text)
    val switcher: SwitchCompat by f.a_2.b(this, R.id.cart_test_paper_switcher)
    val estimateTimeTextView: TextView by f.a_2.b(this, R.id.teacher_workathon_preview_estimate_time_text)
    val estimateTimeSection: RelativeLayout by f.a_2.b(this, R.id.teacher_workathon_preview_estimate_time_section)
    val increaseTextView: TextView by f.a_2.b(this, R.id.teacher_publish_add_text)
    val publishButton: MaterialButton by f.a_2.b(this, R.id.publish_button)
    val dividerView: View by f.a_2.b(this, R.id.divider_view)
    val workathonErrorText: TextView by f.a_2.b(this, R.id.estimate_time_error_text)
    val selectStudentErrorText: TextView by f.a_2.b(this, R.id.student_select_error_text)
    val deadlineAtErrorText: TextView by f.a_2.b(this, R.id.deadline_at_error_text)

    companion object {
        // Used both as a request code and as the result code that onActivityResult compares
        // against.
        val coursewareResultCode = 0
        var publishTargetCode = 1
    }

    override fun initViews(bundle: Bundle?) {
        setPageTitle("布置作业")

        setToolbarColor(ContextCompat.getColor(this, R.color.white))
        // A missing or mistyped courseware extra falls back to an empty list, which later opens
        // the courseware picker automatically. The targets extra has no such fallback.
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<ChoseCourseware> ?: arrayListOf()
        publishTargets = intent.getSerializableExtra("publishTargets") as ArrayList<PublishTarget>

        updatePublishedTimeText()
        publishButton.setOnClickListener {
            publish()
        }

        stageItem.setOnClickListener {
            // The dialog shows the map's keys as labels and stores the chosen key's value. A key
            // that has no value would be stored as the text "null".
            val stages = Workathon.stageList()
            val items = stages.keys.toTypedArray()
            val dialog = AlertDialog.Builder(this)
                .setItems(items) { _, index ->
                    val item = items[index]
                    stageTextView.setText(item)
                    stageTextView.setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
                    stage = stages[item].toString()
                }
                .show()
        }
        //默认为课后
        stage = "home"
        stageTextView.setText("课后")

        publishedTimeItem.setOnClickListener {
            val originalPublishTime = publishedTime
            // The publish time cannot be set to a date before today.
            showTimePicker(originalPublishTime, DateTime.now()) { newPublishTime ->
                publishedTime = newPublishTime
                updatePublishedTimeText()
            }
        }

        val options = arrayListOf<String>()
        // The first menu label is computed once, here, but applyDefaultDeadline recomputes the
        // value when that option is picked, so the label reflects the clock at screen creation and
        // the value the clock at selection.
        val customDeadlineTime = computeDefaultDeadline()
        // Renders as the default pattern followed by the weekday name in parentheses.
        val defaultOption = "${TimeFormatter.format(customDeadlineTime.toDate(), TimeFormatter.defaultPattern())} (${TimeFormatter.format(customDeadlineTime.toDate(), "EEEE")})"
        options.add(defaultOption)
        options.add("自定义")
        // When the user's setting enables it, the default deadline is filled in up front, so
        // publish needs no deadline interaction.
        if (userSettings().isDefaultDeadlineEnabled()) {
            applyDefaultDeadline()
        }
        deadlineTimeItem.setOnClickListener {
            val builder = AlertDialog.Builder(this)
                .setTitle("请选择截止时间")
                .setItems(options.toTypedArray()) { _, i ->
                    if (i == 0) {
                        applyDefaultDeadline()
                    } else {
                        val originalTime = deadlineTime ?: DateTime.now()
                        // The custom deadline's earliest date is the publish date. The time of day
                        // on that date is not restricted.
                        showTimePicker(originalTime, publishedTime) { newDeadline ->
                            deadlineTime = newDeadline
                            updateDeadlineText()
                        }
                    }
                }
            builder.show()
        }

        val adapter = PublishCoursewareAdapter(choseCoursewares)
        publishCoursewareRecycleAdapter = adapter

        publishCoursewareRecycleAdapter.a { _, _, position ->
            showConfirm("提示", "是否删除本条作业", "是", "否").c { _ ->
                choseCoursewares.removeAt(position)
                publishCoursewareRecycleAdapter.notifyDataSetChanged()
            }
            true
        }

        switcher.setOnCheckedChangeListener(this)

        increaseTextView.setOnClickListener {
            val bundle = Bundle()
            // Passes the targets' teacherships and the current coursewares to the picker. Null
            // values are skipped when filling the bundle.
            arrayOf<Pair<String, Any?>>(
                "teacherships" to publishTargets.map { it.teachership },
                "choseCoursewares" to (choseCoursewares as Serializable)
            ).forEach { (key, value) ->
                if (value != null) {
                    bundle.putAll(bundleOf(key to value))
                }
            }
            startActivityForResult(intentFor<PublishCoursewareContainerActivity>().putExtras(bundle), coursewareResultCode)
        }

        coursewareRecycleView.adapter = publishCoursewareRecycleAdapter
        coursewareRecycleView.layoutManager = LinearLayoutManager(this)
        publishCoursewareRecycleAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Runs on every notifyDataSetChanged, whether it comes from a deletion or from a
            // picker result. An emptied list also forgets the subject.
            override fun onChanged() {
                updateEstimateTime()
                if (publishCoursewareRecycleAdapter.b().isEmpty()) {
                    subjectId = -1
                }
                super.onChanged()
            }
        })
        if (choseCoursewares.isEmpty()) {
            // With no coursewares yet, the picker opens by itself after 500 ms.
            Handler().postDelayed({ increaseTextView.callOnClick() }, 500)
        }

        updateStudentSummary()
        studentItem.setOnClickListener {
            openClazzList(publishTargets)
        }
        updateEstimateTime()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data ?: return
        // Dispatches on the result code the child activity returns, not on the request code.
        if (resultCode == coursewareResultCode) {
            choseCoursewares.clear()
            // Replaces the contents rather than the list, then notifies the adapter so the
            // observer refreshes the estimate.
            choseCoursewares.addAll(data.getSerializableExtra("choseCoursewares") as List<ChoseCourseware>)

            subjectId = data.getLongExtra("subjectId", -1)
            publishCoursewareRecycleAdapter.notifyDataSetChanged()
        }
        if (resultCode == publishTargetCode) {
            val publishTargetResults = data.getSerializableExtra("publishTargets") as ArrayList<PublishTarget>
            publishTargets.clear()
            publishTargets.addAll(publishTargetResults)
            updateStudentSummary()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        switchChecked = isChecked
    }

    private fun updateStudentSummary() {
        studentNumberTextView.text = publishTargets.joinToString("") {
            // Targets with specific students count those students; otherwise the whole class size
            // is used. Example: a target with 3 studentships renders as "  <fullname>(3人)", and
            // all entries are joined with no separator.
            val studentshipsCount = "(${if (!it.studentships.isEmpty())  it.studentships.size else it.teachership.clazz.studentshipsCount}人)"
            "  ${it.teachership.clazz.fullname}$studentshipsCount"
        }
    }

    private fun updatePublishedTimeText() {
        publishedTimeTextView.text = TimeFormatter.formatFriendly(publishedTime.toDate(), TimeFormatter.defaultPattern())
    }

    private fun updateDeadlineText() {
        // Choosing a deadline clears any earlier "deadline not set" error.
        deadlineAtErrorText.visibility = View.GONE
        deadlineTextView.text = TimeFormatter.format(deadlineTime!!.toDate(), TimeFormatter.defaultPattern())
    }

    private fun applyDefaultDeadline() {
        deadlineTime = computeDefaultDeadline()
        updateDeadlineText()
    }

    /**
     * Returns tomorrow at 08:00, moved to Monday if that day falls on a weekend. Example: on a
     * Friday, tomorrow is Saturday, and adding 2 days gives Monday 08:00. On a Saturday, tomorrow
     * is Sunday, and adding 1 day gives Monday 08:00.
     */
    fun computeDefaultDeadline(): DateTime {
        val today = DateTime.now()
        var dateTime = today.plusDays(1).withTime(8, 0, 0, 0)
        when (dateTime.dayOfWeek) {
            DateTimeConstants.SATURDAY -> {
                dateTime = dateTime.plusDays(2)
            }
            DateTimeConstants.SUNDAY -> {
                dateTime = dateTime.plusDays(1)
            }
        }
        return dateTime
    }

    private fun openClazzList(targets: ArrayList<PublishTarget>) {
        val bundle = Bundle()
        // Sends the current targets so ClazzListActivity can preselect them, together with the
        // coursewares and subjectId.
        arrayOf<Pair<String, Any?>>(
            "selectPublishTargets" to (targets as Serializable),
            "choseCoursewares" to (choseCoursewares as Serializable),
            "subjectId" to subjectId
        ).forEach { (key, value) ->
            if (value != null) {
                bundle.putAll(bundleOf(key to value))
            }
        }
        startActivityForResult(intentFor<ClazzListActivity>().putExtras(bundle), publishTargetCode)
    }

    private fun showDatePicker(originalDate: DateTime, minDate: DateTime?, onPicked: (DateTime) -> Unit) {
        val dialog = CustomDatePickerDialog(
            this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val dateTime = DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0)
                onPicked(dateTime)
            },
            originalDate.year,
            originalDate.monthOfYear - 1,
            originalDate.dayOfMonth
        )
        if (minDate != null) {
            // Only the calendar is bounded; any time of day can still be chosen on the minimum
            // date.
            dialog.datePicker.minDate = minDate.millis
        }
        dialog.show()
    }

    private fun showTimePicker(originalDate: DateTime, minDate: DateTime?, onPicked: (DateTime) -> Unit) {
        showDatePicker(originalDate, minDate) { date ->
            val timepickerListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                val time = date.withTime(hour, minute, 0, 0)
                onPicked(time)
            }
            // The time dialog starts at the original time in 24-hour mode, and its result is
            // combined with the picked date.
            TimePickerDialog(this, timepickerListener, originalDate.hourOfDay, originalDate.minuteOfHour, true).show()
        }
    }

    /**
     * Returns true only when none of the three local checks added an error. The keys match those
     * used by showErrors.
     */
    private fun validateInputs(): Boolean {
        errors.clear()
        if (publishTargets.count() == 0) {
            errors.add("workathoners", "尚未选择", "学生尚未选择")
        }
        if (choseCoursewares.count() == 0) {
            errors.add("coursewares", "尚未选择", "作业尚未选择")
        }
        if (deadlineTime == null) {
            errors.add("deadline_at", "尚未设置", "截止时间尚未设置")
        }
        return !errors.isNotEmpty()
    }

    private fun showErrors() {
        if (errors.hasError("workathoners")) {
            selectStudentErrorText.visibility = View.VISIBLE
            selectStudentErrorText.text = errors.getErrors()["workathoners"]?.first().toString()
        } else {
            selectStudentErrorText.visibility = View.GONE
        }

        if (errors.hasError("coursewares")) {
            workathonErrorText.visibility = View.VISIBLE
            // The courseware error text sits in the estimate section, which is hidden while the
            // list is empty, so the section is shown first.
            estimateTimeSection.visibility = View.VISIBLE
            workathonErrorText.text = errors.getErrors()["coursewares"]?.first().toString()
        } else {
            workathonErrorText.visibility = View.GONE
        }

        if (errors.hasError("deadline_at")) {
            deadlineAtErrorText.visibility = View.VISIBLE
            deadlineAtErrorText.text = errors.getErrors()["deadline_at"]?.first().toString()
        } else {
            deadlineAtErrorText.visibility = View.GONE
        }
    }

    fun publish() {
        if (!validateInputs()) {
            showErrors()
            return
        }

        showProgress("正在发布作业, 请稍后")
        val request = PublishWorkathonRequest().apply {
            prepare()
            // The workathon request uses the teachership of the first target only.
            setTeachershipId(publishTargets.first().teachership.id)
        }

        sendRequest(request)
            .b { schoolbook ->
                // 将publishTargets分为含有studentships的和不含有的两类
                val (workathonersWithStudentships, workathonersWithoutStudentships) = publishTargets.partition { it.studentships.isNotEmpty() }

                sendRequest(
                    PublishHomeworkRequest().apply {
                        prepare()
                        setRemark(remarkEditText.text.toString())
                        setPublishedAt(publishedTime.toDate())
                        // validateInputs has already required a non-null deadline before this
                        // point.
                        setDeadlineAt(deadlineTime!!.toDate())
                        setStage(stage)
                        setClazzIds(workathonersWithoutStudentships.map { it.teachership.clazz.id })
                        setStudentshipIds(workathonersWithStudentships.flatMap { it.studentships }.map { it.id })
                        setCoursewares(choseCoursewares)
                        setTestPaperEnabled(switchChecked)
                    })
            }
            .a(d.a.n.c.a_2.a())
            .a({ results ->
                hideProgress()
                onPublishSucceeded(results)
                PublishResultHandler(this).showResult(publishTargets, choseCoursewares) {
                    finish()
                }
            }, { error ->
                hideProgress()
                when (error) {
                    is ClientRequestInvalidException -> {
                        // Server-side validation errors replace the local ones, so showErrors can
                        // show them next to their fields as well as in the alert.
                        errors = error.errors
                        showAlert(errors.firstErrorMessage(), "无法布置")
                        showErrors()
                    }
                    else -> {
                        handleError(error)
                    }
                }
            })
    }

    fun onPublishSucceeded(workathons: ArrayList<Workathon>) {
        // Records one tracking event for each homework in each returned workathon, then posts a
        // RefreshEvent on the default EventBus.
        for (workathon in workathons) {
            for (homework in workathon.homeworks) {
                eventTracker().trackEvent("老师布置作业项", homework, homework.schoolbook, workathon, workathon.clazz)
            }
        }
        EventBus.getDefault().post(RefreshEvent())
    }

    fun updateEstimateTime() {
        val workathoner = publishCoursewareRecycleAdapter.b()
        if (workathoner.isEmpty()) {
            estimateTimeTextView.visibility = View.GONE
            estimateTimeSection.visibility = View.GONE
            dividerView.visibility = View.VISIBLE
        } else {
            estimateTimeSection.visibility = View.VISIBLE
            estimateTimeTextView.visibility = View.VISIBLE
            workathonErrorText.visibility = View.GONE
            dividerView.visibility = View.GONE
            // Each entry uses its partition's estimate when a partition is present, and otherwise
            // the courseware's estimate.
            val courseware = workathoner.sumBy {
                (it.partition?.estimateTime ?: it.courseware.estimateTime)
            }
            // The total is split into minutes and seconds. Example: 125 becomes "预估时间 2 分 5 秒".
            val min = courseware / 60
            val sec = courseware % 60
            estimateTimeTextView.text = "预估时间 $min 分 $sec 秒"
        }
    }
}
