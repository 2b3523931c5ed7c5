package com.dorlano.twodthreedvrviewer

import java.io.File

/**
 * Blocking call. Each phase message is posted to the UI thread as step 3.
 */
internal fun MainActivity.purgeThumbnailsStep(needed: Set<File>): Int {
    return LibrarySync.purgeUnusedThumbnails(needed) { phase ->
        runOnUiThread { setStatus("Step 3/4 — $phase") }
    }
}
