/*
 * Deletes the file or folder at an answer record's localAudioUrl through FileUtils.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.utils.FileUtils

fun AnswerRecord.removeLocalFiles() {
    FileUtils.deletePath(localAudioUrl)
}
