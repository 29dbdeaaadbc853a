// Stand-in for the stkouyu scorer's RecordSetting (not served; vendor SDK): what one scoring
// session scores (reference text, core type, age group) and where its audio file is.
package com.stkouyu.setting

class RecordSetting(internal val refText: String, private val scale: Int) {
  internal var coreType = ""
  private var agegroup = 3
  internal var recordFilePath = ""
  internal var recordName = ""
  var isAutoRetry = false
  var isNeedWordScoreInParagraph = false

  fun setCoreType(coreType: String) {
    this.coreType = coreType
  }

  fun setAgegroup(agegroup: Int) {
    this.agegroup = agegroup
  }

  fun setRecordFilePath(recordFilePath: String) {
    this.recordFilePath = recordFilePath
  }

  fun setRecordName(recordName: String) {
    this.recordName = recordName
  }
}
