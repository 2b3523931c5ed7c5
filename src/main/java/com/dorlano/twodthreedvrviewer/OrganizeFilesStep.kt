package com.dorlano.twodthreedvrviewer

/**
 * Blocking call. Each phase message is posted to the UI thread as step 1.
 */
internal fun MainActivity.organizeFilesStep(): Int {
    return LibrarySync.organizeByFilename(catalog) { _, _, phase ->
        runOnUiThread { setStatus("Step 1/4 — $phase") }
    }
}
