/*
 * Stand-in for the Lansaren API server, which can't be had here: a JDK HTTP server bound to
 * 127.0.0.1 on the port its caller gives (0 for any), serving exactly the paths that the native
 * module calls. It answers 401 without the bearer token it was started with, keeps what was posted
 * so that its caller can read it back, and serves avatars from the folder it is given.
 */
package com.lansaren.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer(private val token: String, private val avatars: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

  /** Texts posted to each conversation, oldest first. */
  val messages = ConcurrentHashMap<String, MutableList<String>>()
  /** Conversations marked read. */
  val read: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /** Calls declined. */
  val declined: MutableSet<String> = ConcurrentHashMap.newKeySet()

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { ex -> ex.use { handle(it) } }
    server.start()
  }

  private fun handle(ex: HttpExchange) {
    if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return reply(ex, 401)
    // "/conversations/c42/read" -> [conversations, c42, read]
    val p = ex.requestURI.path.trim('/').split('/')
    val post = ex.requestMethod == "POST" && p.size == 3
    when {
      post && p[0] == "conversations" && p[2] == "messages" -> {
        val text = runCatching { JSONObject(ex.requestBody.reader().readText()).getString("text") }
          .getOrNull() ?: return reply(ex, 400)
        messages.getOrPut(p[1]) { CopyOnWriteArrayList() } += text
        reply(ex, 201)
      }
      post && p[0] == "conversations" && p[2] == "read" -> { read += p[1]; reply(ex, 204) }
      post && p[0] == "calls" && p[2] == "decline" -> { declined += p[1]; reply(ex, 204) }
      ex.requestMethod == "GET" && p.size == 3 && p[0] == "avatars" -> {
        val file = File(File(avatars, p[1]), p[2])
        if (file.isFile) reply(ex, 200, file.readBytes()) else reply(ex, 404)
      }
      else -> reply(ex, 404)
    }
  }

  private fun reply(ex: HttpExchange, status: Int, body: ByteArray = ByteArray(0)) {
    ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) ex.responseBody.write(body)
  }

  override fun close() = server.stop(0)
}
