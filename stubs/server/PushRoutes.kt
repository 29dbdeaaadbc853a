package server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import server.LeafServer.Auth
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The push and upgrade service of the small_coin client (SMALL_COIN_API_BASE_URL): a device
 * registers with the app's client credentials and then calls with its own token; it reports its
 * push token and topics, and asks which published releases are newer than its app version. The
 * release files are small generated archives.
 */
class PushRoutes(private val server: LeafServer) {
  private val data = server.data

  fun register() {
    server.route("POST", "/api/v1/devices/register", Auth.CLIENT) { call ->
      val uid = call.field("uid").orEmpty()
      if (uid.isBlank()) return@route server.invalid("uid", "设备标识", "不能为空")
      // One device per install: registering again (after an app update, say) gives it a new token.
      val device = data.records("devices").firstOrNull { it.get("_uid").asString == uid }
        ?: data.insert("devices", JsonObject().apply { addProperty("_uid", uid); add("pusher", JsonNull.INSTANCE); add("topics", JsonArray()) })
      device.addProperty("token", UUID.randomUUID().toString())
      for (name in listOf("app_version", "app_revision", "brand", "model", "os", "os_version")) {
        device.addProperty("_$name", call.field(name).orEmpty())
      }
      server.json(data.public(device))
    }

    server.route("PATCH", "/api/v1/devices/my", Auth.NONE) { call ->
      val device = deviceOf(call) ?: return@route server.error(401, "invalid_token")
      // The app reports either its push token or its topics, each with the push service it uses.
      val pushToken = call.field("pusher_device_token")
      if (pushToken != null) {
        device.addProperty("_pusher_device_token", pushToken)
      } else {
        device.add("topics", JsonArray().apply { call.request.requestUrl!!.queryParameterValues("topics[]").forEach { add(it) } })
      }
      call.field("pusher")?.let { device.addProperty("pusher", it) }
      server.json(data.public(device))
    }

    server.route("POST", "/api/v1/upgrade_info/check", Auth.NONE) { call ->
      val device = deviceOf(call) ?: return@route server.error(401, "invalid_token")
      val installed = device.get("_app_version").asString
      val newer = data.records("releases")
        .filter { it.get("_published").asBoolean && compareVersions(it.get("version").asString, installed) > 0 }
        .sortedWith { a, b -> compareVersions(b.get("version").asString, a.get("version").asString) }
      val releases = newer.map { release(it, call) }
      val body = JsonObject()
      // A release marked forced makes every version before it upgrade.
      body.addProperty("must_upgrade", newer.any { it.get("_force").asBoolean })
      body.addProperty("latest_download_url", releases.firstOrNull()?.get("download_url")?.asString)
      body.add("new_releases", JsonArray().apply { releases.forEach { add(it) } })
      server.json(body)
    }

    server.route("GET", "/downloads/{file}", Auth.NONE) { call ->
      val release = data.records("releases").firstOrNull { it.get("_file").asString == call.param("file") }
        ?: return@route server.error(404, "not_found")
      MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk(release)))
    }
  }

  private fun deviceOf(call: LeafServer.Call): JsonObject? {
    val token = call.request.getHeader("Authorization")?.removePrefix("Bearer ") ?: return null
    return data.records("devices").firstOrNull { it.get("token").asString == token }
  }

  private fun release(record: JsonObject, call: LeafServer.Call): JsonObject {
    val body = data.public(record)
    body.addProperty("download_url", call.request.requestUrl!!.resolve("/downloads/" + record.get("_file").asString).toString())
    return body
  }

  /**
   * Compares dotted version numbers part by part, a missing part counting as 0 ("1.0" == "1.0.0").
   */
  private fun compareVersions(a: String, b: String): Int {
    val left = a.split(".").map { it.toIntOrNull() ?: 0 }
    val right = b.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(left.size, right.size)) {
      val diff = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
      if (diff != 0) return diff
    }
    return 0
  }

  /**
   * A stand-in for the release's package: an archive naming the app and the version.
   */
  fun apk(release: JsonObject): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
      zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
      zip.write("<manifest package=\"com.ll100.bang_talk\" android:versionName=\"${release.get("version").asString}\" />".toByteArray())
      zip.closeEntry()
    }
    return bytes.toByteArray()
  }
}
