/*
 * A click listener whose onClick does nothing, used for dialog cancel buttons.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.DialogInterface

internal object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {

    }
}
