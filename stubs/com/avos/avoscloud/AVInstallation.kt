// Stand-in for LeanCloud's AVInstallation (not served; vendor SDK): this device's installation and
// the push channels it is subscribed to, kept in memory; saving sends nothing anywhere.
package com.avos.avoscloud

class AVInstallation private constructor() {
  internal val channels = LinkedHashSet<String>()

  /** Only "channels" is kept. */
  fun getList(key: String): List<Any?>? = if (key == "channels") synchronized(channels) { channels.toList() } else null

  /**
   * Empty in this stub; LeanCloud's saveInBackground uploads the installation to its server.
   */
  fun saveInBackground() {
  }

  companion object {
    private val current = AVInstallation()

    @JvmStatic
    fun getCurrentInstallation(): AVInstallation = current
  }
}
