package com.dorlano.twodthreedvrviewer

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.downloadEntry(entry: CatalogEntry) {
    try {
        val dest = File(entry.localPath)
        val url = UrlHelper.assetUrl(System.getProperty("media.url", "https://media.example").trimEnd('/'), entry.relVideo)
        withContext(Dispatchers.IO) {
            // The progress callback runs inside the IO context. For example, 512 of 2048 bytes
            // reports 25%.
            NetworkHelper.downloadFile(url, dest) { bytes, bytesTotal ->
                // -1 means the total size is unknown
                val pct = if (bytesTotal > 0) (100 * bytes / bytesTotal).toInt() else -1
                // Adapter and status views are only touched on the UI thread, posted in order with this
                // coroutine's own resume, so no late percentage overwrites "Saved".
                lifecycleScope.launch {
                    adapter.setDownloadState(entry.file, pct)
                    setStatus(
                        if (pct >= 0) "Downloading ${entry.file} — $pct%"
                        else "Downloading ${entry.file}…",
                    )
                }
            }
        }
        Toast.makeText(this, "Saved ${entry.file}", Toast.LENGTH_SHORT).show()
        refreshActiveTab()
    } catch (e: Exception) {
        // Cancellation (the screen is gone) passes on. Any other exception drops the progress
        // marker. The error is then reported, toasted and shown in the status line.
        if (e is CancellationException) throw e
        adapter.clearDownloadState()
        val msg = e.message ?: "Download failed"
        RemoteLog.report("error", "download ${entry.file}: $msg", e)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        setStatus("Download failed: $msg")
    }
}
