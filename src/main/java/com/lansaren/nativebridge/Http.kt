package com.lansaren.nativebridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP against the Lansaren API, authenticated with the bearer token from [PushStore.Config].
 */
object Http {
  private fun open(c: PushStore.Config, path: String, method: String): HttpURLConnection =
    (URL("${c.serverUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = 10_000
      readTimeout = 10_000
      setRequestProperty("Authorization", "Bearer ${c.token}")
      setRequestProperty("X-Lansaren-Version", c.version)
      setRequestProperty("X-Lansaren-Platform", c.platform)
    }

  /** Sends [json] (when non-null) to [path] and returns the HTTP status, or -1 on failure. */
  fun send(c: PushStore.Config, method: String, path: String, json: String?): Int {
    return try {
      val conn = open(c, path, method)
      if (json != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
      }
      // Reading responseCode sends the request. HTTP error statuses come back as codes, so only
      // exceptions produce -1.
      val code = conn.responseCode
      conn.disconnect()
      code
    } catch (e: Exception) {
      -1
    }
  }

  /** Downloads [path] as a bitmap, authenticated; null on any failure. */
  fun bitmap(c: PushStore.Config, path: String): Bitmap? {
    return try {
      val conn = open(c, path, "GET")
      // Non-200 responses are not read, and BitmapFactory returns null for undecodable data, so
      // either case yields null.
      val bmp = if (conn.responseCode == 200) conn.inputStream.use { BitmapFactory.decodeStream(it) } else null
      conn.disconnect()
      bmp
    } catch (e: Exception) {
      null
    }
  }
}
