/*
 * Deletes an entry's local video on the IO dispatcher, then toasts whether LibrarySync reported
 * success.
 */
package com.dorlano.twodthreedvrviewer

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.finishDeleteLocal(entry: CatalogEntry) {
    val ok = withContext(Dispatchers.IO) {
        LibrarySync.deleteLocalVideo(entry)
    }
    if (ok) {
        Toast.makeText(this, "Deleted ${entry.file}", Toast.LENGTH_SHORT).show()
        // Only a successful delete redraws the active tab; on failure the list stays as shown.
        showTab(activeTab)
    } else {
        Toast.makeText(this, "Could not delete ${entry.file}", Toast.LENGTH_SHORT).show()
    }
}
