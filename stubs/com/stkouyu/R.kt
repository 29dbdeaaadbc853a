// Stand-in for the stkouyu scorer's resource ids (not served; vendor SDK): the two its R names
// that the app uses, with the values aapt gives the same names in this build (appcompat's).
package com.stkouyu

object R {
  object id {
    const val title = androidx.appcompat.R.id.title
  }

  object attr {
    const val colorPrimary = androidx.appcompat.R.attr.colorPrimary
  }
}
