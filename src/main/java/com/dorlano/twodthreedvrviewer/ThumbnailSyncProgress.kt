package com.dorlano.twodthreedvrviewer

import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// Reports the per-file download percentage together with the overall thumbnail count.
internal class ThumbnailSyncProgress(
    private val activity: MainActivity,
    private val entry: CatalogEntry,
    private val done: Ref.IntRef,
    private val total: Int,
) : (Long, Long) -> Unit {
    /**
     * done is read when the UI task runs, so the count can be newer than the percentage. The task is
     * posted in order with the scan's own resume, so it never lands after the summary.
     */
    override fun invoke(bytes: Long, bytesTotal: Long) {
        // Unknown or zero totals are skipped to avoid dividing by zero. For example, 300 of 1200
        // gives 25%.
        if (bytesTotal <= 0L) return
        val pct = (100 * bytes / bytesTotal).toInt()
        activity.lifecycleScope.launch {
            activity.setStatus(
                "Step 4/4 — Downloading ${entry.file} thumbnail ($pct%) — ${done.element}/$total",
            )
        }
    }
}
