/*
 * Maps an EditText to its text, or to a single space when that text is null, empty or blank.
 */
package com.ll100.leaf.ui.common.testable

import android.widget.EditText

object EditTextTextExtractor: Function1<EditText, CharSequence> {
    override fun invoke(editText: EditText): CharSequence {
        return editText.text.takeIf { !it.isNullOrBlank() } ?: " "
    }

}
