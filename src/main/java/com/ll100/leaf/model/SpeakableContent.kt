/*
 * Wraps an optional paper recording as speakable content.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class SpeakableContent(val speakableRecord: PaperRecording?): BaseModel() {
}
