/*
 * Covers what the user sees at start: the four buttons, and an error when the site is unreachable
 * or answers 404. It also checks the grouped rows in each tab, local videos that the manifest
 * lacks, and the two storage refusals. Most tests use the sample site set up by SiteTest, and some
 * point the app elsewhere first.
 */
package com.dorlano.twodthreedvrviewer

import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start, loading the library, and the 2D / 3D / VR tabs. */
@RunWith(RobolectricTestRunner::class)
class StartAndLoadTest : SiteTest() {

    @Test
    fun startShowsButtonsAndReportsAnUnreachableSite() {
        // Takes a port from a socket that accepts nothing and is closed after the click, so
        // nothing there ever answers the app.
        val activity = ServerSocket(0).use { silent ->
            pointAppAt("http://127.0.0.1:${silent.localPort}")
            launchApp().also {
                it.findViewById<Button>(R.id.scanBtn).performClick()
                // Read straight after the click, so this loading line is set synchronously by the
                // click itself.
                assertEquals("Loading library list from server…", it.status())
            }
        }
        // Checks only that some reason follows the prefix, because the exact connection error
        // varies.
        assertTrue(activity.awaitStatus("Error loading library: ").length > "Error loading library: ".length)
        val words = listOf(R.id.tab2d, R.id.tab3d, R.id.tabvr, R.id.scanBtn).map {
            val button = activity.findViewById<Button>(it)
            assertEquals(View.VISIBLE, button.visibility)
            button.text.toString()
        }
        assertEquals(listOf("2D", "3D", "VR", "Scan"), words)
    }

    @Test
    fun loadListsTheSampleInEachTab() {
        val activity = launchApp()
        activity.awaitStatus("Ready")
        // Each tab lists a header, then every section name indented two spaces followed by its
        // cards. Nothing is local yet, so every card offers Download.
        assertEquals(
            listOf("Download from server", "  City", "Night Drive [↓ Download]", "  Nature",
                "Beach [↓ Download]", "Forest Walk [↓ Download]"),
            activity.rowTexts(),
        )
        // The rows are read with no wait after a tab click, so switching tabs rebuilds the list
        // synchronously.
        activity.findViewById<Button>(R.id.tab3d).performClick()
        assertEquals(listOf("Download from server", "  Space", "Moon [↓ Download]", "Orbit [↓ Download]"), activity.rowTexts())
        activity.findViewById<Button>(R.id.tabvr).performClick()
        assertEquals(listOf("Download from server", "  Travel", "Alps [↓ Download]", "Reef [↓ Download]"), activity.rowTexts())
    }

    @Test
    fun manifestAnswering404ShowsTheError() {
        withTempSite { emptySite ->
            pointAppAt(emptySite.url)
            // The empty folder has no manifest, so the fetch gets 404 and the status carries that
            // code.
            assertTrue(launchApp().awaitStatus("Error loading library: ").startsWith("Error loading library: HTTP 404 "))
        }
    }

    @Test
    fun videosInATabFolderThatTheManifestLacksListAsNotOnServer() {
        // Created before launch, so the first load finds it.
        val extra = File(LibrarySync.libraryRoot(), "2D/Extra").apply { mkdirs() }
        File(extra, "home movie.mp4").writeText("video")
        File(extra, "notes.txt").writeText("not a video")
        val activity = launchApp()
        // Only the .mp4 file counts, shown with its extension dropped, and the text file is
        // ignored.
        assertTrue(activity.awaitStatus("Ready").contains("(1 not on server)"))
        val rows = activity.rowTexts()
        assertEquals("home movie [▶ Play] [Delete]", rows[rows.indexOf("  Not on server") + 1])
        assertFalse(rows.any { it.startsWith("notes") })
    }

    @Test
    fun deniedStoragePermissionShowsWhyAndToasts() {
        val activity = launchApp(grantStorage = false)
        // launchApp withheld the grant, so setup left a pending request. The denial is fed back
        // through the activity's own callback.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        assertTrue(activity.status().startsWith("Storage permission required "))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Allow storage access"))
    }

    @Test
    fun scanWithoutAllFilesAccessOpensSettingsInstead() {
        val activity = launchApp(allFilesAccess = false)
        val shadow = shadowOf(activity)
        // Drains the activities started during launch, so the next one read is the one Scan
        // starts.
        while (shadow.nextStartedActivity != null) Unit
        activity.findViewById<Button>(R.id.scanBtn).performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadow.nextStartedActivity.action)
        assertTrue(activity.status().startsWith("All-files access required"))
        // Without access, Scan does not even create the library folder.
        assertFalse(LibrarySync.libraryRoot().exists())
    }
}
