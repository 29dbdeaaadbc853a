// Stand-in for Heytap (OPPO) push's ICallBackResultService (not served; vendor SDK): told the
// result of registering, with the registration id.
package com.heytap.msp.push.callback

interface ICallBackResultService {
  fun onRegister(responseCode: Int, registerID: String)
}
