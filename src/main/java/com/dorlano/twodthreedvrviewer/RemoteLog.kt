/*
 * Builds one log line from a level, message and optional exception, writes it to the local log,
 * then posts it to a remote endpoint on a new background thread, so any network failure is only
 * logged locally and never reaches the caller.
 */
package com.dorlano.twodthreedvrviewer

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Remonte une ligne de log vers le serveur.
 */
object RemoteLog {

    private const val TAG = "RemoteLog"

    fun report(level: String, message: String, throwable: Throwable? = null) {
        // For example, level "warn", message "x" and an IOException whose message is null give a
        // line ending in "WARN | x | IOException: ".
        val line = buildString {
            append("").append("0.3.0")
            append(" (").append(13).append(") ")
            append(level.uppercase()).append(" | ")
            append(message)
            if (throwable != null) {
                append(" | ").append(throwable::class.java.simpleName)
                append(": ").append(throwable.message ?: "")
            }
        }
        Log.w(TAG, line, throwable)

        // Each call starts its own thread so the caller never waits on the network, and errors
        // from postLine stop here.
        Thread {
            try {
                postLine(line)
            } catch (e: Exception) {
                Log.d(TAG, "remote log failed: ${e.message}")
            }
        }.start()
    }

    private fun postLine(line: String) {
        val base = System.getProperty("log.url", "https://remote-log.example").trimEnd(*charArrayOf())
        val url = URL("$base/control/quest-app-log.php")
        val body = ("msg=" + URLEncoder.encode(line, Charsets.UTF_8.name())).toByteArray(Charsets.UTF_8)

        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("User-Agent", "2D3DVRViewer/0.3.0")
        }

        try {
            conn.outputStream.use { it.write(body) }
            // Reading the reply completes the exchange, and an error status throws into report's
            // catch.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
