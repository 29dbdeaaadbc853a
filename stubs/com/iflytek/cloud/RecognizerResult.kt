// Stand-in for iFlytek's RecognizerResult (not served; vendor SDK): one recognition result, a JSON
// text with the words under "ws".
package com.iflytek.cloud

class RecognizerResult(val resultString: String)
