/*
 * Lets a user compose a notice (title, content and deadline date) for the class passed in the
 * "clazz" intent extra, and send it with NoticeCreateRequest. onSessionReady sets the default
 * deadline, attaches the focus listener and the date picker, and wires the action button. A tap
 * disables the button, then submit validates the form, shows a progress dialog, sends the request
 * and returns the created Announcement to the caller. Local validation failures and
 * ClientRequestInvalidException errors both end up in the shared errors collector, which
 * showErrors draws in the error view and on each field layout.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.request.NoticeCreateRequest
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

@Version(R.layout.activity_create_notice)
class CreateNoticeActivity : AccountActivity(), View.OnFocusChangeListener {

    // 目标班级
    lateinit var clazz: Clazz

    // 截止（过期）时间
    var deadlineTime: DateTime = DateTime.now()

    // 表单校验错误
    var errors = ErrorCollector()

    // UI
    val titleEditText by bindView<EditText>(R.id.create_notice_title_edit_text)
    val titleLayout by bindView<TextInputLayout>(R.id.create_notice_title_layout)
    val deadLineAtLayout by bindView<EditText>(R.id.create_notice_deadline_at_item_time)
    val contentEditText by bindView<EditText>(R.id.create_notice_content_edit_text)
    val contentLayout by bindView<TextInputLayout>(R.id.create_notice_content_layout)
    val actionButton by bindView<MaterialButton>(R.id.create_notice_content_create_floating)
    val errorMessageView by bindView<ErrorMessageView>(R.id.error_message_view)

    // 完成操作 将新建的公告数据传输给调用的Activity
    private fun finishWithNotice(notice: Announcement) {
        val intent = Intent()
        intent.putExtra("notice", notice)
        // The new notice goes back to the caller under the "notice" extra, with
        // ClazzActivity.refreshResultCode as the result code.
        setResult(ClazzActivity.refreshResultCode, intent)
        finish()
    }

    // 设置截至时间默认值（默认为次日；如果次日是周六 - 则顺延两天；如果是周日 - 则顺延一天）
    private fun setDefaultDeadline() {
        // The time of day is kept from now. Run on a Friday, the next day is Saturday, so two more
        // days give Monday. Run on a Saturday, the next day is Sunday, so one more day also gives
        // Monday.
        val nextTime = DateTime.now().plusDays(1)
        deadlineTime =
            when (nextTime.dayOfWeek) {
                DateTimeConstants.SATURDAY -> nextTime.plusDays(2)
                DateTimeConstants.SUNDAY -> nextTime.plusDays(1)
                else -> nextTime
            }
    }

    // 点击 截至日期 - 截至时间下拉框 选择需要设置的时间
    private fun showDatePicker(time: DateTime, minTimeNow: DateTime?, function: (DateTime) -> Unit) {
        // DatePickerDialog counts months from 0 while Joda counts from 1, hence the -1 here and
        // the +1 in the listener. For example, March is 3 in Joda and 2 in the picker. The chosen
        // date is built at 00:00, so it replaces the time of day carried by the default deadline.
        val datePicker =
            DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    function(DateTime(year, month + 1, dayOfMonth, 0, 0))
                }, time.year, time.monthOfYear - 1, time.dayOfMonth)
        // A null minTimeNow leaves the picker with no lower bound. The deadline field passes now,
        // so past days cannot be picked.
        minTimeNow?.let {
            datePicker.datePicker.minDate = minTimeNow.millis
        }
        datePicker.show()
    }

    // 更新界面表单 截至时间
    private fun updateDeadlineText() {
        // Only the date part is shown, even though deadlineTime may also carry a time.
        deadLineAtLayout.setText(
            DateFormatUtils.instance.formatDate(deadlineTime.toDate(), DateFormatUtils.instance.datePattern)
        )
    }

    // 进行校验 如果满足条件 则返回 true
    private fun validateInputs(): Boolean {
        // Clearing first stops messages from an earlier attempt from lingering, including server
        // errors that submit put in the collector.
        errors.clear()

        if (titleEditText.text.isNullOrBlank())
            errors.add("title", "不能为空字符", "标题不能为空")

        if (contentEditText.text.isNullOrBlank())
            errors.add("content", "不能为空字符", "内容不能为空")

        // Returns true only when neither check added an error.
        return errors.isNotEmpty().not()
    }

    // 校验表单并提交新建公告请求
    private fun submit() {
        // The raw text is sent untrimmed. Whitespace-only input is rejected by isNullOrBlank in
        // validateInputs.
        var title = titleEditText.text.toString()
        var content = contentEditText.text.toString()
        if (!validateInputs()) {
            showErrors()
            // The click handler disabled the button before calling submit, so it has to be turned
            // back on here.
            actionButton.isEnabled = true
            return
        }

        showProgressDialog("正在创建公告")

        val request = NoticeCreateRequest()
        request.setPath()
        request.setClazz(clazz)
        request.setContent(content)
        request.setTitle(title)
        request.setExpiredAt(deadlineTime)
        // Results are observed on the main thread because both callbacks touch views.
        // doAfterTerminate runs after either success or error, restoring the button and dismissing
        // the progress dialog.
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                actionButton.isEnabled = true
                dismissDialog()
            }
            .subscribe({ notice: Announcement ->
                finishWithNotice(notice)
            }, {
                // Only ClientRequestInvalidException is handled here. Other error types get
                // nothing beyond the button and dialog reset.
                when(it) {
                    is ClientRequestInvalidException -> {
                        // The server's collector replaces the local one, and showErrors looks up
                        // its entries under the keys "title" and "content".
                        errors = it.errors
                        showErrors()
                    }
                }
            })
    }

    // 展示完整的设置信息校验错误
    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE

        // Only these keys are passed to fullMessage and given per-field messages.
        val errorFields = hashMapOf(
            "title" to titleLayout,
            "content" to contentLayout
        )

        errorMessageView.showMessages(errors.fullMessage(errorFields.keys.toList()))

        errorFields.forEach {(key, textInputLayout) ->
            textInputLayout.error = null
            if(errors.hasError(key!!)) {
                textInputLayout.error = errors.errors[key]?.first().toString()
                textInputLayout.clearFocus()
            }
        }
    }

    // 界面加载完成后，视图初始化进行
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("新增公告")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // 加载默认日期，日期描述设置
        setDefaultDeadline()
        updateDeadlineText()

        // 获取传递过来的班级数据
        clazz = this.intent.getSerializableExtra("clazz") as Clazz

        // 设置 编辑框 焦点改变时监听器
        listOf(titleEditText, deadLineAtLayout, contentEditText)
            .forEach { it.onFocusChangeListener = this }

        // 设置 截至时间选则器 不可直接输入，只能选择
        deadLineAtLayout.inputType = InputType.TYPE_NULL
        deadLineAtLayout.setOnClickListener {
            // Passing now as the minimum keeps the chosen deadline from being set to a past day.
            showDatePicker(deadlineTime, DateTime.now()) {
                deadlineTime = it
                updateDeadlineText()
            }
        }

        // 配置 提交表单 提交按钮 点击事件
        actionButton.setOnClickListener {
            // Disabling the button before submit prevents a second tap from sending a duplicate
            // request while one is pending.
            actionButton.isEnabled = false
            submit()
        }
    }

    // 编辑框 输入焦点 改变监听器
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Leaving a field hides the keyboard. Entering one shows it for that EditText.
        if (!hasFocus) {
            hideKeyboard()
        } else {
            KeyboardUtils.showKeyboard(v as EditText)
        }
    }

}
