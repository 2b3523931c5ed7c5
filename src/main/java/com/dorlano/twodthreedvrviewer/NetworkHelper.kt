/*
 * Streams a URL's body into a file in 16 KiB chunks, creating parent folders first and reporting
 * cumulative bytes through an optional callback.
 */
package com.dorlano.twodthreedvrviewer

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** HTTP download with progress. */
object NetworkHelper {
    fun downloadFile(
        url: String,
        dest: File,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) {
        LibrarySync.ensureParentDirs(dest)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30_000
        // The read timeout applies to each blocking read, not to the whole download.
        connection.readTimeout = 300_000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "2D3DVRViewer/0.3.0")
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code for $url")
            }
            // contentLengthLong is -1 when the server sends no length, so callbacks must handle an
            // unknown total.
            val total = connection.contentLengthLong
            // dest is opened only after a 2xx status, and opening it replaces any existing
            // content.
            connection.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(16 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buf)
                        // read returns -1 at end of stream.
                        if (read <= 0) break
                        output.write(buf, 0, read)
                        done += read
                        onProgress?.invoke(done, total)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
