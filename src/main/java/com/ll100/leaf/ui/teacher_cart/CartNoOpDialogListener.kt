/*
 * Supplies a dialog button listener that does nothing when clicked.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.DialogInterface

object CartNoOpDialogListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
