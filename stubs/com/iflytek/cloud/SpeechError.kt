// Stand-in for iFlytek's SpeechError (not served; vendor SDK): an error code with its text.
package com.iflytek.cloud

class SpeechError @JvmOverloads constructor(val errorCode: Int, val errorDescription: String = "Speech error $errorCode") :
  Exception(errorDescription)
