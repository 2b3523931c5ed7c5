/*
 * Exercises the app's clients for the remote site against a local server. It covers the crash
 * handler's log post, the thumbnails index, the manifest shapes that are accepted or rejected, and
 * catalog building, which drops paths that leave the library and encodes urls.
 */
package com.dorlano.twodthreedvrviewer

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The remote log and the thumbnails index, and the manifest and URL rules. */
@RunWith(RobolectricTestRunner::class)
class SiteClientsTest : SiteTest() {

    /**
     * Builds an item whose file is the last path part and whose thumbnail is 't/' plus the video
     * path plus '.png'. For example, '3D/S/ok one.mp4' gives 't/3D/S/ok one.mp4.png'.
     */
    private fun item(video: String) = VideoItem(video.substringAfterLast('/'), "T", video, "t/$video.png")

    @Test
    fun crashLoggerPostsTheLineToTheLogSite() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Cleared so that the handler read afterwards is the one the app installs.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            launchApp(grantStorage = false)
            // Launched twice; the count of one below shows that a second launch does not log the
            // line twice.
            launchApp(grantStorage = false)
            // Called directly rather than by throwing, so the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // The message appears twice: after 'crash' and the thread name, and again after the
        // exception's simple class name.
        val line = "0.3.0 (13) ERROR | crash ${Thread.currentThread().name}: boom | IllegalStateException: boom"
        awaitUntil({ "the log line" }) { line in site.logLines }
        // Exactly one RemoteLog entry shows the line was logged locally once as well as posted to
        // the site.
        assertEquals(1, ShadowLog.getLogsForTag("RemoteLog").count { it.msg == line })
    }

    @Test
    fun thumbnailsIndexReadsTheSiteOrGivesNull() {
        val index = ThumbnailsIndex.fetch(site.url)!!
        assertEquals(7, index.count)
        assertEquals("thumbs/forest.png", index.paths.first())
        // This site holds only a manifest and no thumbnails index, so fetch gives null rather than
        // throwing.
        withTempSite("{}") { assertNull(ThumbnailsIndex.fetch(it.url)) }
    }

    @Test
    fun manifestTakesAFlat2DArrayAndATabWithoutSections() {
        // A 2D given as a bare array becomes one section titled '2D'. A 3D given as an empty
        // object becomes a tab with no sections, and an absent VR stays null.
        val flat = """{"2D": [{"file": "a.mp4", "title": "A", "video": "2D/a.mp4", "thumbnail": "t/a.png"}], "3D": {}}"""
        withTempSite(flat) {
            val manifest = ManifestClient.fetch(it.url)
            assertEquals(listOf(ManifestSection("2D", listOf(VideoItem("a.mp4", "A", "2D/a.mp4", "t/a.png")))), manifest.twoD!!.sections)
            assertEquals(ManifestTab(emptyList()), manifest.threeD)
            assertNull(manifest.vr)
        }
    }

    @Test
    fun manifestRowMissingAFieldFailsTheFetch() {
        // Only thumbnail is missing, and the whole fetch must throw rather than skip the row.
        val noThumbnail = """{"VR": {"sections": [{"title": "S", "items": [{"file": "a.mp4", "title": "A", "video": "VR/a.mp4"}]}]}}"""
        withTempSite(noThumbnail) { assertThrows(JSONException::class.java) { ManifestClient.fetch(it.url) } }
    }

    @Test
    fun catalogDropsPathsThatEscapeTheLibrary() {
        // '../x.mp4' resolves outside the root, so only the second item may survive.
        val tab = ManifestTab(listOf(ManifestSection("S", listOf(item("../x.mp4"), item("3D/S/ok one.mp4")))))
        val root = RuntimeEnvironment.getApplication().cacheDir.path
        val catalog = ManifestClient.buildCatalog(SiteManifest(null, tab, null), root, "http://site/")
        assertEquals(listOf("3D/S/ok one.mp4"), catalog.map { it.relVideo })
        assertEquals("$root/3D/S/ok one.mp4", catalog[0].localPath)
        // The space is percent-encoded in the thumbnail url, while the local path keeps it as a
        // plain space.
        assertEquals("http://site/t/3D/S/ok%20one.mp4.png", catalog[0].thumbUrl)
    }
}
