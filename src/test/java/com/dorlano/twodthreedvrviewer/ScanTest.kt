/*
 * Checks one Scan run from start to finish. A matching file in Download moves into the library
 * under its tab and section, and a cached thumbnail that belongs to no catalog item is purged.
 * Every catalog item ends with exactly one cached thumbnail, and the status line and rows report
 * the result.
 */
package com.dorlano.twodthreedvrviewer

import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Scan button's four steps, and cached thumbnails on the cards. */
@RunWith(RobolectricTestRunner::class)
class ScanTest : SiteTest() {

    @Test
    fun scanMovesMatchingDownloadsPurgesStaleThumbsAndCachesTheRest() {
        val activity = launchApp()
        activity.awaitStatus("Ready")
        // Beach.mp4 in Download ends up as 2D/Nature/beach.mp4 below, so the match ignores case
        // and the stored name follows the catalog.
        val downloaded = File("/sdcard/Download/Beach.mp4").apply { parentFile!!.mkdirs(); writeText("beach bytes") }
        // No catalog item maps to stale.jpg, so Scan must delete it.
        val stale = File(LibrarySync.thumbCacheRoot(), "stale.jpg").apply { writeText("old") }

        activity.findViewById<Button>(R.id.scanBtn).performClick()
        val summary = activity.awaitStatus("Ready")

        assertFalse(downloaded.exists())
        assertEquals("beach bytes", File(LibrarySync.libraryRoot(), "2D/Nature/beach.mp4").readText())
        assertFalse(stale.exists())
        val cached = LibrarySync.thumbCacheRoot().listFiles()!!.toSet()
        assertEquals(activity.catalog.map { ThumbCache.cacheFile(it) }.toSet(), cached)
        // Equal sets plus equal sizes mean exactly one cache file per item, with no file shared
        // between two items.
        assertEquals(activity.catalog.size, cached.size)
        // Beach is the one local video, and the other six of the seven catalog items remain to
        // download.
        assertEquals("Ready — tap Scan to sync again · 1 on Quest, 6 to download · moved 1 · purged 1 thumb(s)", summary)
        assertEquals(listOf("On your Quest", "  Nature", "Beach [▶ Play] [Delete]"), activity.rowTexts().take(3))
        assertNotNull(activity.card("Forest Walk").thumb.drawable)
    }
}
