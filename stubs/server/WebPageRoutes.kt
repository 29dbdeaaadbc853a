package server

import okhttp3.mockwebserver.MockResponse
import server.LeafServer.Auth

/**
 * Web pages that links in the app open in its web container (an open_link deep link's url): the
 * pages of pages.json as HTML.
 */
class WebPageRoutes(private val server: LeafServer) {
  private val data = server.data

  fun register() {
    server.route("GET", "/pages/{slug}", Auth.NONE) { call ->
      val page = data.records("pages").firstOrNull { it.get("slug").asString == call.param("slug") }
        ?: return@route server.error(404, "not_found")
      val title = page.get("title").asString
      val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
        "<body><h1>$title</h1>${page.get("content_html").asString}</body></html>"
      MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html)
    }
  }
}
