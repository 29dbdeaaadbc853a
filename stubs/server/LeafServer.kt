// Stand-in for the app's API server, which can't be had here: a MockWebServer on a loopback port
// that answers the app's requests from the JSON files in stubs/server/data, and keeps in memory
// what the app sends, so a later request sees it. The start command and the tests start it; the
// app reaches it through LEAF_API_BASE_URL in src/main/assets/settings.properties.
package server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID

class LeafServer(dataDir: File = File(System.getProperty("leaf.server.data", "stubs/server/data"))) : Dispatcher() {
  val data = ServerData(dataDir)
  private val server = MockWebServer()
  private val routes = ArrayList<Route>()
  private val sessions = HashMap<String, Session>()
  private val refreshTokens = HashMap<String, Session>()
  private val smsConfirmations = HashMap<String, SmsConfirmation>()
  /**
   * Method and path of each request answered, in order.
   */
  val requestLog: MutableList<String> = java.util.Collections.synchronizedList(ArrayList<String>())
  val gson: Gson = GsonBuilder().serializeNulls().create()

  class Session(val userId: Long, var accessToken: String, var refreshToken: String, var expiresAt: Long)

  class SmsConfirmation(val token: String, val phone: String, val type: String, val answer: String, val userId: Long?)

  /**
   * What a route handler gets: the path parameters, the query and form fields, and the signed-in
   * user (for routes that need a bearer token).
   */
  class Call(val request: RecordedRequest, val params: Map<String, String>, val fields: Map<String, String>, val user: JsonObject?,
             private val repeated: Map<String, List<String>> = emptyMap()) {
    fun param(name: String): String = params[name] ?: ""
    fun field(name: String): String? = fields[name]
    /** Every value of a field the app sends several times (as "clazz_ids[]"), in order. */
    fun fieldValues(name: String): List<String> = repeated[name] ?: listOfNotNull(fields[name])
    fun query(name: String): String? = request.requestUrl?.queryParameter(name)
  }

  private class Route(val method: String, template: String, val auth: Auth, val handler: (Call) -> MockResponse) {
    private val names = ArrayList<String>()
    private val pattern = Regex("^" + Regex("\\{([a-z_]+)}").replace(template) { names.add(it.groupValues[1]); "([^/]+)" } + "/?$")

    fun match(method: String, path: String): Map<String, String>? {
      if (method != this.method) return null
      val found = pattern.find(path) ?: return null
      return names.zip(found.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
    }
  }

  enum class Auth { NONE, CLIENT, USER, CLIENT_OR_USER }

  init {
    AccountRoutes(this).register()
    RegistrationRoutes(this).register()
    ProfileRoutes(this).register()
    ClazzRoutes(this).register()
    GroupRoutes(this).register()
    val homeworks = HomeworkRoutes(this).also { it.register() }
    val answerSheets = AnswerSheetRoutes(this, homeworks).also { it.register(); ExamRoutes(this, it).register() }
    NoticeRoutes(this).register()
    StudyRoutes(this).register()
    ErrorbagRoutes(this).register()
    ErrorStatRoutes(this).register()
    TeacherStudyRoutes(this).register()
    PushRoutes(this).register()
    WebPageRoutes(this).register()
    CartRoutes(this, answerSheets).register()
    WorkoutRoutes(this).register()
    TeacherHomeworkRoutes(this, answerSheets).also { it.register(); TeacherPublishRoutes(this, it).register() }
    MemberRoutes(this).register()
  }

  val port: Int
    get() = server.port

  fun start(port: Int) {
    server.dispatcher = this
    server.start(InetAddress.getByName("localhost"), port)
  }

  fun stop() {
    server.shutdown()
  }

  fun route(method: String, template: String, auth: Auth, handler: (Call) -> MockResponse) {
    routes.add(Route(method, template, auth, handler))
  }

  override fun dispatch(request: RecordedRequest): MockResponse {
    val url = request.requestUrl ?: return error(400, "bad_request")
    val method = request.method ?: "GET"
    requestLog.add("$method ${url.encodedPath()}")
    val repeated = LinkedHashMap<String, MutableList<String>>()
    for (route in routes) {
      val params = route.match(method, url.encodedPath()) ?: continue
      val authorization = request.getHeader("Authorization") ?: ""
      val user = userFor(authorization)
      val clientOk = authorization == clientAuthorization()
      when (route.auth) {
        Auth.CLIENT -> if (!clientOk) return error(401, "invalid_client")
        Auth.USER -> if (user == null) return error(401, "invalid_token")
        Auth.CLIENT_OR_USER -> if (!clientOk && user == null) return error(401, "invalid_token")
        Auth.NONE -> {}
      }
      // A request made with an older revision of the account than the server's is refused, so the
      // app reloads the account first.
      val revision = request.getHeader("X-ACCOUNT-REVISION")
      if (user != null && revision != null && url.encodedPath() != "/v3/account" && revision != user.get("revision")?.asString) {
        return error(406, "account_outdated")
      }
      return route.handler(Call(request, params, formFields(request, url, repeated), user, repeated))
    }
    return error(404, "not_found")
  }

  private fun clientAuthorization(): String {
    val client = data.settings().getAsJsonObject("client")
    return Credentials.basic(client.get("id").asString, client.get("secret").asString)
  }

  private fun userFor(authorization: String): JsonObject? {
    if (!authorization.startsWith("Bearer ")) return null
    val session = sessions[authorization.removePrefix("Bearer ")] ?: return null
    if (System.currentTimeMillis() > session.expiresAt) return null
    return data.find("users", session.userId)
  }

  /**
   * The query and body fields; a field sent several times keeps its last value here and all of
   * them in [repeated].
   */
  private fun formFields(request: RecordedRequest, url: HttpUrl, repeated: MutableMap<String, MutableList<String>>): Map<String, String> {
    val fields = HashMap<String, String>()
    for (name in url.queryParameterNames()) {
      fields[name] = url.queryParameter(name) ?: ""
      repeated[name] = url.queryParameterValues(name).map { it ?: "" }.toMutableList()
    }
    val contentType = request.getHeader("Content-Type") ?: ""
    val body = request.body.readUtf8()
    // A list of hashes ("a[][word]=x&a[][score]=1&a[][word]=y") is also kept numbered in turn:
    // a[0][word], a[0][score], a[1][word].
    val listed = HashMap<String, Int>()
    fun put(name: String, value: String) {
      fields[name] = value
      repeated.getOrPut(name) { ArrayList() }.add(value)
      if (name.contains("[]")) fields[name.replaceFirst("[]", "[${listed.merge(name, 1, Int::plus)!! - 1}]")] = value
    }
    if (contentType.startsWith("application/x-www-form-urlencoded")) {
      for (pair in body.split("&").filter { it.isNotEmpty() }) {
        val (name, value) = (pair.split("=", limit = 2) + "").take(2)
        put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"))
      }
    } else if (contentType.startsWith("multipart/")) {
      val boundary = contentType.substringAfter("boundary=")
      for (part in body.split("--$boundary")) {
        val name = Regex("name=\"([^\"]+)\"").find(part)?.groupValues?.get(1) ?: continue
        if (part.contains("filename=")) {
          put(name, "file")
        } else {
          put(name, part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
        }
      }
    }
    return fields
  }

  // ---- helpers the routes share ----

  fun json(element: JsonElement, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(element))

  fun error(code: Int, error: String, description: String? = null): MockResponse {
    val body = JsonObject()
    body.addProperty("error", error)
    if (description != null) body.addProperty("error_description", description)
    return json(body, code)
  }

  /**
   * A 422 in the shape the app reads into its ErrorCollector.
   */
  fun invalid(field: String, name: String, message: String): MockResponse {
    val body = JsonObject()
    val errors = JsonObject()
    errors.add(field, JsonArray().apply { add(message) })
    body.add("errors", errors)
    body.add("error_messages", JsonArray().apply { add(name + message) })
    body.add("names", JsonObject().apply { addProperty(field, name) })
    return json(body, 422)
  }

  /**
   * A page of a list, as the app's paged requests read it.
   */
  fun paged(items: List<JsonElement>, call: Call, extra: JsonObject = JsonObject()): MockResponse {
    val offset = call.query("offset")?.toIntOrNull() ?: 0
    val limit = call.query("limit")?.toIntOrNull() ?: items.size
    val body = JsonObject()
    body.addProperty("limit", limit)
    body.addProperty("offset", offset)
    body.addProperty("total_count", items.size)
    body.add("list", JsonArray().apply { items.drop(offset).take(limit).forEach { add(it) } })
    body.add("extra", extra)
    return json(body)
  }

  fun issueTokens(userId: Long, requireUpgrade: Boolean = false): JsonObject {
    val ttl = data.settings().get("access_token_ttl_seconds").asLong
    val session = Session(userId, UUID.randomUUID().toString(), UUID.randomUUID().toString(), System.currentTimeMillis() + ttl * 1000)
    sessions[session.accessToken] = session
    refreshTokens[session.refreshToken] = session
    return credentials(session, requireUpgrade)
  }

  fun refresh(refreshToken: String): JsonObject? {
    val session = refreshTokens[refreshToken] ?: return null
    sessions.remove(session.accessToken)
    session.accessToken = UUID.randomUUID().toString()
    session.expiresAt = System.currentTimeMillis() + data.settings().get("access_token_ttl_seconds").asLong * 1000
    sessions[session.accessToken] = session
    return credentials(session, false)
  }

  fun revoke(accessToken: String) {
    val session = sessions.remove(accessToken) ?: return
    refreshTokens.remove(session.refreshToken)
  }

  /**
   * Lets a test age the access tokens of a user, as time would.
   */
  fun expireAccessTokens() {
    for (session in sessions.values) session.expiresAt = 0
  }

  private fun credentials(session: Session, requireUpgrade: Boolean): JsonObject {
    val body = JsonObject()
    body.addProperty("access_token", session.accessToken)
    body.addProperty("refresh_token", session.refreshToken)
    body.addProperty("token", session.accessToken)
    body.addProperty("require_upgrade", requireUpgrade)
    return body
  }

  fun sendSms(phone: String, type: String, userId: Long?): SmsConfirmation {
    val answer = (100000 + Math.floorMod(UUID.randomUUID().hashCode(), 900000)).toString()
    val confirmation = SmsConfirmation(UUID.randomUUID().toString(), phone, type, answer, userId)
    smsConfirmations[confirmation.token] = confirmation
    println("LeafServer: SMS to $phone: $answer")
    return confirmation
  }

  fun smsConfirmation(token: String?): SmsConfirmation? = smsConfirmations[token]

  private val captchas = LinkedHashMap<String, String>()

  /**
   * A new captcha: its key, and the code its image shows.
   */
  fun newCaptcha(): Pair<String, String> {
    val key = UUID.randomUUID().toString()
    val code = (1000 + Math.floorMod(UUID.randomUUID().hashCode(), 9000)).toString()
    captchas[key] = code
    return key to code
  }

  fun captchaCode(key: String): String? = captchas[key]

  /**
   * The code of the captcha shown last, as its image shows it.
   */
  fun lastCaptchaCode(): String? = captchas.values.lastOrNull()

  /**
   * Whether the answer matches the captcha; a captcha is good for one answer.
   */
  fun solveCaptcha(key: String?, answer: String?): Boolean = key != null && captchas.remove(key) == answer

  fun smsCount(phone: String): Int = smsConfirmations.values.count { it.phone == phone }

  /**
   * Records that the account changed, so requests made with its older revision are refused.
   */
  fun touch(user: JsonObject) {
    user.addProperty("revision", ((user.get("revision")?.asString?.toIntOrNull() ?: 0) + 1).toString())
  }

  fun smsConfirmationFor(phone: String?, type: String): SmsConfirmation? =
    smsConfirmations.values.lastOrNull { it.phone == phone && it.type == type }

  /**
   * The last SMS answer sent to a phone, as its owner would read it.
   */
  fun lastSmsAnswer(phone: String): String? = smsConfirmations.values.lastOrNull { it.phone == phone }?.answer

  fun consumeSms(token: String) {
    smsConfirmations.remove(token)
  }

  companion object {
    fun parse(text: String): JsonElement = JsonParser.parseString(text)

    /**
     * Starts the server on the port of the app's settings and keeps it running.
     */
    @JvmStatic
    fun main(args: Array<String>) {
      val server = LeafServer()
      server.start(args.firstOrNull()?.toInt() ?: server.data.settings().get("port").asInt)
      println("LeafServer listening on ${server.port}")
    }
  }
}
