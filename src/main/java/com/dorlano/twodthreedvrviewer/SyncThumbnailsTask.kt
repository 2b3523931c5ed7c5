package com.dorlano.twodthreedvrviewer

import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Downloads one catalog entry's thumbnail into out, reporting progress through ThumbnailSyncProgress
 * with the shared done counter and total.
 */
internal class SyncThumbnailsTask(
    private val entry: CatalogEntry,
    private val out: File,
    private val activity: MainActivity,
    private val done: Ref.IntRef,
    private val total: Int,
) {
    fun run() {
        NetworkHelper.downloadFile(
            entry.thumbUrl,
            out,
            ThumbnailSyncProgress(activity, entry, done, total),
        )
    }
}
