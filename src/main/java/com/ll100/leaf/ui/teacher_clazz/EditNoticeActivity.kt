/*
 * Edits an existing announcement's title, content and expiry date and sends the change to the
 * server. onSessionReady reads the notice and class from the launching intent, fills the fields
 * and wires up the date dialog and the submit button. submitNotice checks the form locally and
 * then sends a NoticeUpdateRequest. The shared errors collector is filled either by validateForm
 * or by a server ClientRequestInvalidException, and showErrors renders it. On success the updated
 * notice is returned to the caller.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.KeyboardUtils
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.request.NoticeUpdateRequest
import org.joda.time.DateTime
import viewbinding.bindView
import app.metadata.Version

@Version(R.layout.activity_create_notice)
class EditNoticeActivity : AccountActivity(), View.OnFocusChangeListener {
    /**
     * Set in onSessionReady; its id selects which announcement the update request changes.
     */
    lateinit var notice: Announcement
    /**
     * Current deadline: starts from notice.expiredAt, is replaced by each date-dialog pick, and is
     * submitted as it stands.
     */
    lateinit var expiredAt: DateTime
    lateinit var clazz: Clazz
    /**
     * A var because a server validation failure replaces the whole collector rather than adding to
     * it.
     */
    var errors = ErrorCollector()

    val titleEditText: EditText by bindView(R.id.create_notice_title_edit_text)
    val titleLayout: TextInputLayout by bindView(R.id.create_notice_title_layout)
    /**
     * Despite its name this is the EditText that shows the formatted deadline.
     */
    val deadLineAtLayout: EditText by bindView(R.id.create_notice_deadline_at_item_time)
    val contentEditText: EditText by bindView(R.id.create_notice_content_edit_text)
    val contentLayout: TextInputLayout by bindView(R.id.create_notice_content_layout)
    val actionButton: MaterialButton by bindView(R.id.create_notice_content_create_floating)
    val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

    /**
     * Joda months run from 1 but DatePickerDialog months run from 0, so March (3) opens as index
     * 2. When minTime is given, the picker cannot go below its millis.
     */
    private fun showDatePicker(time: DateTime, minTime: DateTime?, function: (DateTime) -> Unit) {
        val datePickerDialog = DatePickerDialog(this, DateSetListener(function), time.year, time.monthOfYear - 1, time.dayOfMonth)
        if (minTime != null) {
            val datePicker = datePickerDialog.datePicker
            datePicker.minDate = minTime.millis
        }
        datePickerDialog.show()
    }

    private fun displayExpiredAt() {
        deadLineAtLayout.setText(DateFormatUtils.formatDate(expiredAt.toDate(), DateFormatUtils.datePattern))
    }

    /**
     * Field text is read before validation, but only used once the form passes.
     */
    private fun submitNotice() {
        val title = titleEditText.text.toString()
        val content = contentEditText.text.toString()

        // An invalid form sends no request; only the local errors are shown.
        if (!validateForm()) {
            showErrors()
            actionButton.isEnabled = true
            return
        }

        val req = NoticeUpdateRequest().apply {
            prepare()
            setClazz(this@EditNoticeActivity.clazz.id)
            setNotice(this@EditNoticeActivity.notice.id)
            setContent(content)
            setTitle(title)
            setExpiredAt(this@EditNoticeActivity.expiredAt)
        }

        // Both callbacks use runOnUiThread so views are touched on the main thread. Only
        // ClientRequestInvalidException changes the form; its errors replace the collector.
        request(req).subscribe(
            { notice ->
                runOnUiThread { setResultAndFinish(notice) }
            }, { e ->
                if (e is ClientRequestInvalidException) {
                    runOnUiThread {
                        errors = e.errors
                        showErrors()
                    }
                }
            }
        )
    }

    /**
     * Clears first so errors from an earlier attempt don't linger. Whitespace-only text counts as
     * blank, and the result is true only when both fields have text.
     */
    private fun validateForm(): Boolean {
        errors.clear()
        if (titleEditText.text.isNullOrBlank()) {
            errors.add("title", "不能为空字符", "标题不能为空")
        }
        if (contentEditText.text.isNullOrBlank()) {
            errors.add("content", "不能为空字符", "内容不能为空")
        }
        return !errors.isNotEmpty()
    }

    /**
     * The notice goes back under the "notice" key with NoticesDetailActivity.resultCode. setResult
     * comes before finish so the caller receives it.
     */
    private fun setResultAndFinish(notice: Announcement) {
        val resultIntent = Intent()
        resultIntent.putExtra("notice", notice)
        setResult(NoticesDetailActivity.resultCode, resultIntent)
        finish()
    }

    /**
     * The intent must carry "notice" and "clazz"; if either is missing, the cast throws.
     */
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        notice = intent.getSerializableExtra("notice") as Announcement
        clazz = intent.getSerializableExtra("clazz") as Clazz

        setToolbarTitle("编辑公告")
        setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.white))

        expiredAt = DateTime(notice.expiredAt)
        val publishedAt = DateTime(notice.publishedAt)

        displayExpiredAt()

        // All three fields share onFocusChange, so the keyboard shows on focus and hides on blur.
        listOf(titleEditText, deadLineAtLayout, contentEditText).forEach {
            it.onFocusChangeListener = this
        }

        // The deadline is only picked through the date dialog, never typed
        deadLineAtLayout.inputType = InputType.TYPE_NULL
        titleEditText.setText(notice.title)
        contentEditText.setText(notice.content)

        deadLineAtLayout.setOnClickListener {
            // Passing now as the minimum keeps days before today from being chosen.
            showDatePicker(expiredAt, DateTime.now()) {
                expiredAt = it
                displayExpiredAt()
            }
        }

        actionButton.setOnClickListener {
            submitNotice()
        }
    }

    private class DateSetListener(private val function: (DateTime) -> Unit) : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            // Adds 1 back to the month, so index 0 becomes January (1). The time is set to
            // midnight.
            val time = DateTime(year, month + 1, day, 0, 0)
            function(time)
        }
    }

    /**
     * The banner lists full messages for the title and content keys. Each layout's error is then
     * reset and set to that field's first message, so a field that is now fixed loses its old
     * message.
     */
    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE

        val fieldErrors = hashMapOf("title" to titleLayout, "content" to contentLayout)
        errorMessageView.showMessages(errors.fullMessage(fieldErrors.keys.toList()))

        for ((field, layout) in fieldErrors.entries) {
            layout.error = null
            if (errors.hasError(field)) {
                val fullMessage = errors.errors[field]?.first()
                layout.error = fullMessage.toString()
                layout.clearFocus()
            }
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            hideKeyboard()
        } else {
            // The cast holds because this listener is only registered on EditTexts.
            KeyboardUtils.showKeyboard(v as EditText)
        }
    }
}
