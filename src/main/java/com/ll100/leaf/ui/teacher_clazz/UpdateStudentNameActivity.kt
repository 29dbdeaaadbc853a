/*
 * Lets the signed-in account edit one student's name within a class and returns the saved Member
 * to the caller. onSessionReady reads the Member and Clazz extras, prefills the field and wires
 * the submit button. Submitting runs validateName, which refills the shared ErrorCollector, and
 * then either shows those errors or sends the update request. A successful save finishes with the
 * update result code and the server's Member under "student".
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import app.metadata.Version
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.request.ClazzStudentUpdateRequest
import com.ll100.leaf.model.Member
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.KeyboardUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_user_name)
class UpdateStudentNameActivity : AccountActivity() {
    lateinit var student: Member
    lateinit var clazz: Clazz
    /**
     * Cleared and refilled on every validation; its errors are kept under the "names" key, which
     * showErrors reads back.
     */
    private var errors = ErrorCollector()

    val submitButton: MaterialButton by bindView(R.id.submit_button)
    val changeNameEditText: TextInputEditText by bindView(R.id.user_change_name_et)
    val inputLayout: TextInputLayout by bindView(R.id.text_input_layout)
    val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

    private fun saveName() {
        // Hides messages left over from an earlier attempt before validating again.
        errorMessageView.visibility = View.GONE
        if (!validateName()) {
            showErrors()
            return
        }

        showProgressDialog("正在修改")
        val request = ClazzStudentUpdateRequest()
        request.setEndpoint()
        request.setStudentAndClazz(student.id, clazz.id)
        // Sends the raw field text without trimming; validation rejects only empty or blank input.
        request.setStudentName(changeNameEditText.text.toString())
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissDialog()
                    val data = Intent()
                    // The Member returned by the request is what StudentDetailActivity reads back
                    // in onActivityResult.
                    data.putExtra("student", it)
                    setResult(StudentListActivity.getUpdateResultCode(), data)
                    finish()
                }, {
                    showError(it)
                })
    }


    /**
     * Shows every collected message in the summary view and, when there is a name error, marks the
     * input layout with the first message for that key.
     */
    private fun showErrors() {
        errorMessageView.visibility = View.VISIBLE
        errorMessageView.showMessages(errors.fullMessage(listOf("names")))
        if (errors.hasError("names")) {
            changeNameEditText.requestFocus()
            inputLayout.error = errors.errors["names"]?.first().toString()
            inputLayout.editText!!.clearFocus()
            inputLayout.clearFocus()
        }
    }

    private fun validateName(): Boolean {
        errors.clear()
        val text = changeNameEditText.text
        // Example: "  " is blank, so one "names" error is added and the method returns false;
        // "abc" adds nothing and returns true.
        if (text == null || text.isBlank()) {
            errors.add("names", "不能为空", "姓名不能为空")
        }
        return !errors.isNotEmpty()
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        student = intent.getSerializableExtra("student") as Member
        clazz = intent.getSerializableExtra("clazz") as Clazz
        setToolbarTitle("修改姓名")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        submitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)
        changeNameEditText.setText(student.name)

        submitButton.setOnClickListener {
            saveName()
        }

        // The keyboard follows focus: gaining focus opens it for this field, and losing focus
        // hides it.
        changeNameEditText.setOnFocusChangeListener { view, b ->
            if (!b) {
                hideKeyboard()
            } else {
                KeyboardUtils.showKeyboard(view as TextInputEditText)
            }
        }
    }
}
