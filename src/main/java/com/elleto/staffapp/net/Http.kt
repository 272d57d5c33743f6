/*
 * Sends blocking GET and POST requests with URL-encoded query strings and returns the response
 * body as UTF-8 text. Both methods build their query through buildQuery and apply the AppConfig
 * timeout to both connect and read. They then hand the connection to read, which always
 * disconnects and throws for any non-2xx status. Because the calls block, they must run off
 * Android's main thread.
 */
package com.elleto.staffapp.net

import com.elleto.staffapp.core.AppConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 极简 HTTP 客户端（GET / POST，JSON 响应）。
 */
internal object Http {

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Empty values are dropped. For example, {"a":"x y","b":""} gives "a=x+y".
     */
    private fun buildQuery(params: Map<String, String>): String =
        params.filter { it.value.isNotEmpty() }.entries.joinToString("&") {
            "${encode(it.key)}=${encode(it.value)}"
        }

    fun get(url: String, params: Map<String, String> = emptyMap()): String {
        val query = buildQuery(params)
        // Uses "&" when the URL already carries a query and "?" otherwise.
        val full = if (query.isEmpty()) url else "$url${if (url.contains("?")) "&" else "?"}$query"
        val conn = URL(full).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = AppConfig.TIMEOUT_MS
        conn.readTimeout = AppConfig.TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json")
        return read(conn, full)
    }

    /** POST 请求：参数同时拼到 URL 查询串，body 用 JSON 格式 */
    fun post(url: String, params: Map<String, String>): String {
        val query = buildQuery(params)
        val fullUrl = if (query.isEmpty()) url else "$url${if (url.contains("?")) "&" else "?"}$query"

        val json = JSONObject()
        // Unlike the query string, the JSON body also keeps entries with empty values.
        for ((k, v) in params) json.put(k, v)

        val conn = URL(fullUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = AppConfig.TIMEOUT_MS
        conn.readTimeout = AppConfig.TIMEOUT_MS
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        return read(conn, fullUrl)
    }

    private fun read(conn: HttpURLConnection, url: String): String {
        val code: Int
        val text = try {
            code = conn.responseCode
            // Error bodies are read from errorStream, falling back to inputStream when there is no
            // errorStream.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
        // This check runs after the body has been read and the connection closed, so the exception
        // carries the code and URL but not the body.
        if (code !in 200..299) throw RuntimeException("HTTP $code  $url")
        return text
    }
}
