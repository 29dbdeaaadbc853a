/*
 * Holds 106, the code PublishFilterDialog returns and its callers match.
 */
package com.ll100.leaf.ui.teacher_workout

/**
 * The result code of PublishFilterDialog (a module and unit chosen); written from its callers.
 */
object PublishFilterResultCodes {
    const val resultCode = 106
}
