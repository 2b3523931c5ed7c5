/*
 * Joins a base and a relative path, encoding each segment with spaces as %20, so "h/" and "/a
 * b/c.jpg" give "h/a%20b/c.jpg".
 */
package com.dorlano.twodthreedvrviewer

import java.net.URLEncoder

object UrlHelper {
    fun assetUrl(baseUrl: String, relPath: String): String {
        val base = baseUrl.trimEnd('/')
        val encoded = relPath.trimStart('/').split('/').joinToString("/") { segment ->
            URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
        }
        return "$base/$encoded"
    }
}
