/*
 * Lets a teacher put together a homework batch and publish it. The chosen courseware entries and
 * publish targets arrive in the launching intent, and onSessionReady wires every picker, dialog
 * and list listener onto shared fields. Those fields are publishedTime, deadlineTime, myFlatStage,
 * switchChecked, subjectId and the two lists. Child activities send back replacement lists through
 * onActivityResult. Each change to the courseware list is followed by notifyDataSetChanged, and
 * the adapter observer then recomputes the estimated time. submitPublish validates locally, then
 * chains a schoolbook request into a batch-create request, and on success tracks the homeworks,
 * posts an event and finishes behind a success dialog.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.widget.StoplessDatePickerDialog
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.model.CoursewareEntry as ChoseCourseware
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.BatchWorkathonCreateRequest
import com.ll100.leaf.request.TeachershipSchoolbookRequest2

import app.metadata.Version

import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

import org.joda.time.DateTime

import java.util.ArrayList
import java.util.HashMap

@Version(R.layout.activity_teacher_workathon_preview)
class PublishMainActivity : AccountActivity(), CompoundButton.OnCheckedChangeListener {
    val coursewareRecycleView: RecyclerView by bindView(R.id.teacher_workathon_preview_list)
    val studentItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_student_item)
    val studentNumberTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_number)
    val publishButton: MaterialButton by bindView(R.id.publish_button)
    val remarkEditText: EditText by bindView(R.id.teacher_workathon_preview_remark)
    val publishedTimeItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_published_time_item)
    val publishedTimeTextView: TextView by bindView(R.id.teacher_workathon_preview_published_time_item_time)
    val deadlineTimeItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_deadline_item)
    val deadlineTextView: TextView by bindView(R.id.teacher_workathon_preview_deadline_item_time)
    val estimateTimeSection: RelativeLayout by bindView(R.id.teacher_workathon_preview_estimate_time_section)
    val estimateTimeTextView: TextView by bindView(R.id.teacher_workathon_preview_estimate_time_text)
    val workathonErrorText: TextView by bindView(R.id.estimate_time_error_text)
    val dividerView: View by bindView(R.id.divider_view)
    val increaseTextView: TextView by bindView(R.id.teacher_publish_add_text)
    val selectStudentErrorText: TextView by bindView(R.id.student_select_error_text)
    val deadlineAtErrorText: TextView by bindView(R.id.deadline_at_error_text)
    val stageItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_student_stage_item)
    val stageTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_stage_text)
    val switcher: SwitchCompat by bindView(R.id.cart_test_paper_switcher)

    /**
     * Assigned in onSessionReady before anything reads it; refreshEstimateTime and
     * onActivityResult both go through it, so neither may run before that assignment.
     */
    lateinit var publishCoursewareRecycleAdapter: ChosenCoursewareAdapter

    /**
     * Cleared and refilled by validateForm on each submit, and replaced wholesale by the server's
     * field errors when publishing fails; showErrors reads only the keys workathoners, coursewares
     * and deadline_at.
     */
    var errors: ErrorCollector = ErrorCollector()
    /**
     * -1 means no subject; set from the courseware picker result, reset to -1 when the list
     * becomes empty, and forwarded to the class picker.
     */
    var subjectId: Long = -1
    var choseCoursewares = ArrayList<ChoseCourseware>()
    var publishTargets = ArrayList<PublishTarget>()

    /**
     * Mirrors the switch through onCheckedChanged and is sent as allowDisplayCorrect; it starts
     * true before the user touches the switch.
     */
    var switchChecked = true
    /**
     * Holds a value from Workathon.stages, not its display key; the initial "home" is paired with
     * the label set on stageTextView in onSessionReady.
     */
    var myFlatStage: String = "home"
    /**
     * Stays null until the user picks a deadline or the default is applied; validateForm rejects
     * null, which lets refreshDeadlineText and submitPublish use !! afterwards.
     */
    var deadlineTime: DateTime? = null
    /**
     * Fixed at creation time unless changed in the picker; it is also the earliest date the
     * deadline picker allows.
     */
    var publishedTime: DateTime = DateTime.now()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("布置作业")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // The courseware extra is optional and falls back to an empty list, while the
        // publishTargets extra is required: the non-nullable cast throws if it is missing.
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<ChoseCourseware> ?: ArrayList()
        publishTargets = intent.getSerializableExtra("publishTargets") as ArrayList<PublishTarget>

        refreshPublishedTimeText()

        publishButton.setOnClickListener {
            submitPublish()
        }

        stageItem.setOnClickListener {
            //选择模式
            val stages = Workathon.stages
            val items = stages.keys.toTypedArray()
            // The map keys are the labels shown in the dialog; picking the exam label opens a
            // confirmation dialog first, and any other label is applied at once.
            AlertDialog.Builder(this).setItems(items) { _, index ->
                val selectedStage = items[index]
                if (selectedStage == "考试") {
                    showExamStageDialog(selectedStage, stages)
                } else {
                    selectStage(selectedStage, stages)
                }
            }.show()
        }

        myFlatStage = "home"
        stageTextView.text = "课后"

        publishedTimeItem.setOnClickListener {
            var initDate: DateTime = publishedTime
            // The date part cannot go earlier than the moment the picker opens; the time part has
            // no such limit.
            this.showDateTimePicker(initDate, DateTime.now()) { value ->
                publishedTime = value
                refreshPublishedTimeText()
            }
        }

        // 截止时间模块
        val itemListStr = ArrayList<String>()

        // Computed once here only to build the label of the first dialog item;
        // resetDeadlineToDefault computes the default again when it is actually applied.
        val customDeadlineTime = buildDefaultDeadline()
        val showDefaultDeadlineText = "${DateFormatUtils.instance.formatDateLocalized(customDeadlineTime.toDate(), DateFormatUtils.instance.dateTimeMinutePattern)} (${DateFormatUtils.instance.formatDateLocalized(customDeadlineTime.toDate(), "EEEE")})"
        itemListStr.add(showDefaultDeadlineText)
        itemListStr.add("自定义")

        // 管理员直接填入默认截止时间
        if (currentUser.isDebugMode) {
            // Pre-fills the deadline so these users pass validation without opening the picker.
            resetDeadlineToDefault()
        }

        deadlineTimeItem.setOnClickListener {
            AlertDialog.Builder(this).setTitle("请选择截止时间").apply {
                setItems(itemListStr.toTypedArray(), DialogInterface.OnClickListener { _, position ->
                    if (position == 0) {
                        resetDeadlineToDefault()
                    } else {
                        // The custom picker starts from the current deadline, or now if none is
                        // set, and cannot go before publishedTime.
                        this@PublishMainActivity.showDateTimePicker(deadlineTime ?: DateTime.now(), publishedTime) { defaultDeadlineTime ->
                            deadlineTime = defaultDeadlineTime
                            refreshDeadlineText()
                        }
                    }
                })
            }.show()
        }

        publishCoursewareRecycleAdapter = ChosenCoursewareAdapter(choseCoursewares)
        // Removal happens only after the user confirms; notifyDataSetChanged then fires the
        // observer, which updates the estimate. Returning true marks the long click as handled.
        publishCoursewareRecycleAdapter.setOnItemLongClickListener { _, _, chosenPosition ->
            confirmDialog("提示", "是否删除本条作业", "是", "否")
                    .subscribe { _ ->
                        choseCoursewares.removeAt(chosenPosition)
                        publishCoursewareRecycleAdapter.notifyDataSetChanged()
                    }
            true
        }

        switcher.setOnCheckedChangeListener(this)

        increaseTextView.setOnClickListener {
            // Sends the teachership info of each current target along with the current courseware
            // list, so the picker can start from what is already chosen.
            val params = arrayOf<Pair<String, Any?>>("teacherships" to publishTargets.map { it.teachershipInfo }, "choseCoursewares" to choseCoursewares)
            val bundle = Bundle()
            // 跳过值为空的参数
            for (param in params) {
                if (param.second != null) {
                    bundle.putAll(bundleOf(param.first to param.second!!))
                }
            }
            // The result comes back through onActivityResult, which matches the returned result
            // code against CHOSE_COURSEWARES_RESULT_CODE.
            startActivityForResult(intentFor<PublishCoursewareContainerActivity>().putExtras(bundle), CHOSE_COURSEWARES_RESULT_CODE)
        }

        coursewareRecycleView.adapter = publishCoursewareRecycleAdapter
        coursewareRecycleView.layoutManager = LinearLayoutManager(this)

        // Every notifyDataSetChanged in this screen ends here, so the estimate always follows the
        // list. An empty list also drops subjectId back to -1.
        publishCoursewareRecycleAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                refreshEstimateTime()
                if (publishCoursewareRecycleAdapter.data.isEmpty()) {
                    subjectId = -1L
                }
                super.onChanged()
            }
        })

        // 尚未选择作业时自动打开作业选择页面
        if (choseCoursewares.isEmpty()) {
            // Posted with a 500 ms delay on the main looper, so that arriving with no coursewares
            // opens the picker through the same click handler the user would tap.
            Handler().postDelayed({ increaseTextView.callOnClick() }, 500L)
        }

        refreshTargetsText()

        studentItem.setOnClickListener {
            launchClazzPicker(publishTargets)
        }
        // The observer only fires on later notifications, so the estimate for the list passed in
        // the intent has to be computed once here.
        refreshEstimateTime()
    }

    /**
     * subjectId is a non-null Long, so all three extras are always put into the bundle; the null
     * check only matters for values that could be null.
     */
    private fun launchClazzPicker(list: ArrayList<PublishTarget>) {
        val params = arrayOf<Pair<String, Any?>>("selectPublishTargets" to list, "choseCoursewares" to choseCoursewares, "subjectId" to subjectId)
        val bundle = Bundle()
        // 跳过值为空的参数
        for (param in params) {
            if (param.second != null) {
                bundle.putAll(bundleOf(param.first to param.second!!))
            }
        }
        startActivityForResult(intentFor<ClazzListActivity>().putExtras(bundle), PUBLISH_TARGETS_RESULT_CODE)
    }

    /**
     * DatePicker months are zero-based and Joda months are one-based, hence the -1 and +1; March
     * is shown as month 2 and comes back as 2, which becomes 3. The result is set to midnight.
     */
    private fun showDatePicker(dateTime: DateTime, minDate: DateTime?, onSet: (DateTime) -> Unit) {
        val listener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            val selectedDate = DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0)

            onSet(selectedDate)
        }
        val dialog = StoplessDatePickerDialog(this, listener, dateTime.year, dateTime.monthOfYear - 1, dateTime.dayOfMonth)

        if (minDate != null) {
            dialog.datePicker.minDate = minDate.millis
        }
        dialog.show()
    }

    /**
     * The time dialog opens at the hour and minute of the original dateTime, not of the date just
     * picked. It uses a 24-hour clock, and picking a day and 14:30 gives that day at 14:30:00.000.
     */
    private fun showDateTimePicker(dateTime: DateTime, minDate: DateTime?, onSet: (DateTime) -> Unit) {
        this.showDatePicker(dateTime, minDate) { date ->
            // 选择过日期后, 弹出对应的时间轴
            val timeListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                val selectedTime = date.withTime(hourOfDay, minute, 0, 0)
                onSet(selectedTime)
            }
            TimePickerDialog(this, timeListener, dateTime.hourOfDay, dateTime.minuteOfHour, true).show()
        }
    }

    /**
     * Requires deadlineTime to be non-null; the deadline error is hidden because a value now
     * exists.
     */
    private fun refreshDeadlineText() {
        // 刷新作业截止时间
        deadlineAtErrorText.visibility = View.GONE
        deadlineTextView.text = DateFormatUtils.instance.formatDateLocalized(deadlineTime!!.toDate(), DateFormatUtils.instance.dateTimeMinutePattern)
    }

    /**
     * Each of the three error keys shows or hides its own text view, displaying only the first
     * message for that key.
     */
    private fun showErrors() {
        val studentItemShow = errors.hasError("workathoners")
        if (studentItemShow) {
            selectStudentErrorText.visibility = View.VISIBLE
            selectStudentErrorText.text = errors.errors["workathoners"]?.first().toString()
        } else {
            selectStudentErrorText.visibility = View.GONE
        }

        if (errors.hasError("coursewares")) {
            workathonErrorText.visibility = View.VISIBLE
            // refreshEstimateTime hides this section when the list is empty, so it must be made
            // visible again or the courseware error could not be seen.
            estimateTimeSection.visibility = View.VISIBLE
            workathonErrorText.text = errors.errors["coursewares"]?.first().toString()
        } else {
            workathonErrorText.visibility = View.GONE
        }

        if (errors.hasError("deadline_at")) {
            deadlineAtErrorText.visibility = View.VISIBLE
            deadlineAtErrorText.text = errors.errors["deadline_at"]?.first().toString()
        } else {
            deadlineAtErrorText.visibility = View.GONE
        }
    }

    private fun refreshTargetsText() {
        // Each target becomes "  name(N人)". N is the number of hand-picked students if there are
        // any, otherwise the whole class count, so a target with 3 studentships shows 3 whatever
        // the class size.
        val info = publishTargets.joinToString("") {
            val clazz = it.teachershipInfo.clazz
            val number = if (it.studentships.isNotEmpty()) {
                "(${it.studentships.size}人)"
            } else {
                "(${clazz.studentshipsCount}人)"
            }
            "  ${clazz.fullname}$number"
        }
        studentNumberTextView.text = info
    }

    private fun refreshPublishedTimeText() {
        publishedTimeTextView.text = DateFormatUtils.instance.formatDate(publishedTime.toDate(), DateFormatUtils.instance.dateTimeMinutePattern)
    }

    private fun selectStage(selectedStage: String, publishStageHashMap: HashMap<String, String>) {
        stageTextView.setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        stageTextView.text = selectedStage
        // The label comes from the same map's keys, so the lookup finds the stored stage value.
        myFlatStage = publishStageHashMap[selectedStage].toString()
    }

    private fun resetDeadlineToDefault() {
        // Recomputed at call time, so the default is relative to when the user picks it.
        this.deadlineTime = buildDefaultDeadline()
        refreshDeadlineText()
    }

    /**
     * The stage changes only through the confirm button, which returns early unless the box is
     * checked. The checkbox listener keeps the button's enabled state and background in step with
     * the box, and touching outside does not cancel the dialog.
     */
    fun showExamStageDialog(selectedStage: String, stages: HashMap<String, String>) {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_exam_stage, null)
        builder.setTitle("已选择考试模式")
        builder.setView(dialogView)

        val checkBox = dialogView.findViewById<MaterialCheckBox>(R.id.agree_checkbox)!!
        val confirmedButton = dialogView.findViewById<Button>(R.id.exam_confirm_button)!!
        val dialog = builder.create()
        this.showDialog(dialog)
        dialog.setCanceledOnTouchOutside(false)
        checkBox.isChecked = false

        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                confirmedButton.background = ContextCompat.getDrawable(this, R.drawable.publish_success_confirm_button)
                confirmedButton.isEnabled = true
            } else {
                confirmedButton.background = ContextCompat.getDrawable(this, R.drawable.dialog_confirm_button_disable)
                confirmedButton.isEnabled = false
            }
        }
        confirmedButton.setOnClickListener {
            if (!checkBox.isChecked) return@setOnClickListener
            selectStage(selectedStage, stages)
            dismissDialog()
        }
    }

    /**
     * Sends one tracking call per homework in each returned workathon, then posts a single
     * WorkoutPlaceholder event however many workathons were created.
     */
    fun postPublishedEvents(workathons: ArrayList<Workathon>) {
        for (workathon in workathons) {
            for (homework in workathon.homeworks) {
                mixpanel.track("老师布置作业项", homework, homework.schoolbook, workathon, workathon.clazz)
            }
        }
        EventBus.getDefault().post(WorkoutPlaceholder())
    }

    fun submitPublish() {
        // Errors for all missing fields are shown together, and nothing is sent.
        if (!validateForm()) {
            showErrors()
            return
        }
        showProgressDialog("正在发布作业, 请稍后")
        request(TeachershipSchoolbookRequest2().apply {
            prepare()
            // validateForm has already ensured at least one target exists, so first() does not
            // throw here.
            setTeachershipId(publishTargets.first().teachershipInfo.teachership.id)
        }).flatMap { schoolbook ->
            val students = publishTargets.filter { it.studentships.isNotEmpty() }
            val clazz = publishTargets.filter { it.studentships.isEmpty() }.map { it.teachershipInfo }
            val clazzIds = clazz.map { it.clazz.id }
            val studentships = mutableListOf<Enrollment>()
            students.forEach { target ->
                studentships.addAll(target.studentships)
            }
            val studentIds = studentships.map { it.id }
            request(BatchWorkathonCreateRequest().apply {
                setEndpoint()
                setRemark(remarkEditText.text.toString())
                setPublishedAt(this@PublishMainActivity.publishedTime.toDate())
                setDeadlineAt(this@PublishMainActivity.deadlineTime!!.toDate())
                setStage(this@PublishMainActivity.myFlatStage)
                setClazzIds(clazzIds)
                setStudentIds(studentIds)
                setHomeworks(this@PublishMainActivity.choseCoursewares)
                setAllowDisplayCorrect(this@PublishMainActivity.switchChecked)
            })
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ workathons ->
            dismissDialog()
            postPublishedEvents(workathons)
            PublishSuccessDialog(this@PublishMainActivity).display(publishTargets, choseCoursewares) {
                finish()
            }
        }, { err ->
            dismissDialog()
            // Validation failures from the server carry field errors. These replace the local
            // ones, the first message is shown in an alert, and showErrors places each message
            // next to its field.
            if (err is ClientRequestInvalidException) {
                errors = err.errors
                alertDialog(errors.firstErrorMessage(), "无法布置")
                showErrors()
            } else {
                showError(err)
            }
        })
    }

    // 统计各个课程的谓预估时间
    fun refreshEstimateTime() {
        // Each entry counts its partition's estimate when it has a partition, otherwise its
        // courseware's estimate. The total is split into minutes and remaining seconds, so 185
        // shows as 3 分 5 秒. An empty list hides the section and shows the divider instead.
        val coursewareEntries = publishCoursewareRecycleAdapter.data
        var estimateTime = 0
        if (coursewareEntries.isEmpty()) {
            estimateTimeTextView.visibility = View.GONE
            estimateTimeSection.visibility = View.GONE
            dividerView.visibility = View.VISIBLE
            return
        }

        estimateTimeSection.visibility = View.VISIBLE
        estimateTimeTextView.visibility = View.VISIBLE

        // A non-empty list clears any earlier "not chosen" error for coursewares.
        workathonErrorText.visibility = View.GONE

        dividerView.visibility = View.GONE

        for (entry in coursewareEntries) {
            estimateTime += entry.partition?.estimateTime ?: entry.courseware.estimateTime
        }
        val estimateTimeMinute = estimateTime / 60
        val estimateTimeSecond = estimateTime % 60
        estimateTimeTextView.text = "预估时间 $estimateTimeMinute 分 $estimateTimeSecond 秒"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both branches need extras from data, so a result without data is ignored.
        if (data == null) return
        // The courseware list is cleared and refilled in place rather than reassigned, and
        // notifyDataSetChanged then updates the estimate through the observer.
        if (resultCode == CHOSE_COURSEWARES_RESULT_CODE) {
            choseCoursewares.clear()
            choseCoursewares.addAll(data.getSerializableExtra("choseCoursewares") as List<ChoseCourseware>)
            subjectId = data.getLongExtra("subjectId", -1)
            publishCoursewareRecycleAdapter.notifyDataSetChanged()
        }

        // The targets list is also refilled in place, and only the summary text needs refreshing.
        if (resultCode == PUBLISH_TARGETS_RESULT_CODE) {
            val list = data.getSerializableExtra("publishTargets") as ArrayList<PublishTarget>
            publishTargets.clear()
            publishTargets.addAll(list)
            refreshTargetsText()
        }
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, switchChecked: Boolean) {
        this.switchChecked = switchChecked
    }

    /**
     * Joda numbers Saturday as 6 and Sunday as 7. If tomorrow is Saturday, 8:00 moves two days to
     * Monday; if tomorrow is Sunday, it moves one day to Monday. Other days keep tomorrow at 8:00.
     */
    fun buildDefaultDeadline(): DateTime {
        // 默认截止时间为明天8点, 遇到周六或周日顺延到周一
        var defaultDeadline = DateTime.now().plusDays(1).withTime(8, 0, 0, 0)
        when (defaultDeadline.dayOfWeek) {
            6 -> defaultDeadline = defaultDeadline.plusDays(2)
            7 -> defaultDeadline = defaultDeadline.plusDays(1)
        }
        return defaultDeadline
    }

    // validate
    // teachership不能为空
    // coursewareId不能为空
    // deadline不能为空
    private fun validateForm(): Boolean {
        // Clearing first means errors from an earlier attempt, including server ones, do not
        // linger. All three checks run so that every missing field is reported at once, and the
        // result is true only when no errors were added.
        errors.clear()

        if (publishTargets.size == 0) {
            errors.add("workathoners", "尚未选择", "学生尚未选择")
        }

        if (choseCoursewares.size == 0) {
            errors.add("coursewares", "尚未选择", "作业尚未选择")
        }

        if (deadlineTime == null) {
            errors.add("deadline_at", "尚未设置", "截止时间尚未设置")
        }
        return errors.isNotEmpty().not()
    }

    /**
     * These values are passed as request codes and matched against resultCode in onActivityResult,
     * so the child activities must return them as their result code.
     */
    companion object {
        val CHOSE_COURSEWARES_RESULT_CODE = 0
        var PUBLISH_TARGETS_RESULT_CODE = 1
    }
}
