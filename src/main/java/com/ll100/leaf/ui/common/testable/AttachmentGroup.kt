/*
 * Wraps a list of file references as a Testable item, adding no behaviour.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.FileReference

class AttachmentGroup(val attachments: List<FileReference>) : Testable {
}
