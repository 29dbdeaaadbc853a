/*
 * A screen for adding one student to a class. It reads the Clazz from the intent, checks the typed
 * name locally, then sends a create request. On success it opens AddStudentSuccessActivity with
 * the returned student. When that screen comes back with code 101, this screen passes the same
 * result and data on to its own caller and closes. Errors come from either the local check or a
 * server validation failure, and showErrors shows them in the message view and on the input field.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.request.ClazzStudentCreateRequest
import org.jetbrains.anko.startActivityForResult
import viewbinding.bindView
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.activity_add_student)
class AddStudentActivity : AccountActivity() {

    companion object {
        /**
         * This is a private var, but other code reads it only through the read-only resultCode
         * getter. AddStudentSuccessActivity uses that getter to return 101.
         */
        private var RESULT_CODE = 101
        val resultCode: Int
            get() = RESULT_CODE
    }

    /**
     * Set in onSessionReady from the "clazz" extra. The cast throws if the extra is missing, and
     * any access before that point also throws.
     */
    lateinit var clazz: Clazz
    /**
     * Replaced by the server's collector when a request fails validation, and cleared at the start
     * of each local check.
     */
    var errors = ErrorCollector()

    val submitButton: MaterialButton by bindView(R.id.submit_button)
    val nameEditText: TextInputEditText by bindView(R.id.user_change_name_et)
    val inputLayout: TextInputLayout by bindView(R.id.text_input_layout)
    val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

    override fun onSessionReady(bundle: Bundle?) {
        setToolbarTitle("新建学生")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        clazz = intent.getSerializableExtra("clazz") as Clazz
        submitButton.setOnClickListener { submit() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the result code is checked, not the request code 0. Any child result of 101
        // forwards the data and closes this screen.
        if (resultCode == RESULT_CODE) {
            setResult(RESULT_CODE, data)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun submit() {
        // Hides earlier messages so that a passing retry shows none.
        errorMessageView.visibility = View.GONE
        if (!validate()) {
            showErrors()
            return
        }

        val name = nameEditText.text
        showProgressDialog("提交中, 请稍后")
        // Turned off while the request runs so the user can't send a second copy. doFinally turns
        // it back on and closes the dialog on both success and error.
        submitButton.isEnabled = false
        ClazzStudentCreateRequest().also {
            it.prepare()
            it.setClazzId(clazz.id)
            it.setStudentName(name.toString())
        }.let {
            // Results come back on the main thread, because the callbacks below change views and
            // start an activity.
            request(it).observeOn(AndroidSchedulers.mainThread()).doFinally {
                dismissDialog()
                submitButton.isEnabled = true
            }
        }.subscribe({
            // The created student goes out under the "student" key, and the success screen reads
            // it back as a Member.
            startActivityForResult<AddStudentSuccessActivity>(0, "student" to it)
        }, {
            // Only a ClientRequestInvalidException gets a branch. It swaps in the server's
            // collector and shows it the same way local errors are shown.
            when(it) {
                is ClientRequestInvalidException -> {
                    errors = it.errors
                    showErrors()
                }
            }
        })
    }

    private fun showErrors() {
        errorMessageView.visibility = View.VISIBLE
        // Passes "student_name" in a list, which shows that field's server message in the general
        // message view as well.
        errorMessageView.showMessages(errors.fullMessage(listOf("student_name")))
        if (errors.hasError("student_name")) {
            nameEditText.requestFocus()
            // Puts the first message for that field under the input box. Focus is then cleared
            // from both the edit text and its layout.
            inputLayout.error = errors.errors["student_name"]?.first().toString()
            inputLayout.editText!!.clearFocus()
            inputLayout.clearFocus()
        }
    }

    private fun validate(): Boolean {
        errors.clear()
        val name = nameEditText.text
        if (name.isNullOrBlank()) {
            // This error is stored under the key "names".
            errors.add("names", "不能为空", "姓名不能为空")
        }
        // Gives true only when no error was collected. For example, an empty or blank name such as
        // "  " gives false.
        return !errors.isNotEmpty()
    }
}
