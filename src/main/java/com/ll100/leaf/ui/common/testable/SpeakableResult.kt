package com.ll100.leaf.ui.common.testable

import java.math.BigDecimal

/**
 * What the speech engine made of one question's recording: a match rate on a 0-100 scale for read
 * and dialog questions, or the recognised text for speech questions.
 */
class SpeakableResult(val questionId: Long, val matchRate: BigDecimal?, val text: String?)
