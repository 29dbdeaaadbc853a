/*
 * A dialog button listener that runs the given action on each click, ignoring which dialog or
 * button fired it.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.DialogInterface

internal class ConfirmDialogClickListener(private val action: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        action()
    }

}
