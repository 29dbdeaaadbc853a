/*
 * A DatePickerDialog whose onStop override is empty, so the base class's stop handling never runs;
 * CustomDatePickerDialog is an alias for it.
 */
package com.ll100.leaf.ui.common.widget

import android.app.DatePickerDialog
import android.content.Context

class StoplessDatePickerDialog(context: Context, listener: DatePickerDialog.OnDateSetListener?, year: Int, month: Int, day: Int) : DatePickerDialog(context, listener, year, month, day) {
    override fun onStop() {}
}

typealias CustomDatePickerDialog = StoplessDatePickerDialog
