// Stand-in for iFlytek's ErrorCode (not served; vendor SDK): the result code of success.
package com.iflytek.cloud

object ErrorCode {
  const val SUCCESS = 0
}
