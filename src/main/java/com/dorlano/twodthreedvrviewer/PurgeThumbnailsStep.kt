package com.dorlano.twodthreedvrviewer

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Blocking call. Each phase message is shown on the UI thread as step 3 before the step goes on,
 * so none lands after the caller's next status.
 */
internal fun MainActivity.purgeThumbnailsStep(needed: Set<File>): Int {
    return LibrarySync.purgeUnusedThumbnails(needed) { phase ->
        runBlocking(Dispatchers.Main) { setStatus("Step 3/4 — $phase") }
    }
}
