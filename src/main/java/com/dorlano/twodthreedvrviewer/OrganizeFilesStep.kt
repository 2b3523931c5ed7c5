package com.dorlano.twodthreedvrviewer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Blocking call. Each phase message is shown on the UI thread as step 1 before the step goes on,
 * so none lands after the caller's next status.
 */
internal fun MainActivity.organizeFilesStep(): Int {
    return LibrarySync.organizeByFilename(catalog) { _, _, phase ->
        runBlocking(Dispatchers.Main) { setStatus("Step 1/4 — $phase") }
    }
}
