/*
 * Downloads the thumbnails JSON array from the site and returns its string entries with their
 * count, or null on any failure.
 */
package com.dorlano.twodthreedvrviewer

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

object ThumbnailsIndex {
    data class Index(val paths: List<String>, val count: Int)

    fun fetch(baseUrl: String): Index? {
        return try {
            val url = UrlHelper.assetUrl(baseUrl, "data/thumbnails.json")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 60000
                setRequestProperty("User-Agent", "2D3DVRViewer/0.3.0")
            }
            val code = conn.responseCode
            // Any status outside 2xx yields null rather than an error.
            if (code !in 200..299) {
                conn.disconnect()
                return null
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            // A body that is not a JSON array throws and, like a timeout, ends in null.
            val arr = JSONArray(text)
            val paths = (0 until arr.length()).map { arr.getString(it) }
            Index(paths, paths.size)
        } catch (_: Exception) {
            null
        }
    }
}
