/*
 * A shared dialog click listener that ignores every button press.
 */
package com.ll100.leaf.ui.common.testable

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
