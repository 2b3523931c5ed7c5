/*
 * Checks the three card actions against the sample site. Download copies the site's bytes into the
 * library and moves the card under the local header. Play hands the file to a registered video
 * player through a content uri, and delete asks first, then removes the file and its cached
 * thumbnail. The failure and cancellation tests check what the screen reports and what it leaves
 * unreported.
 */
package com.dorlano.twodthreedvrviewer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Download, play and delete a video from its card. */
@RunWith(RobolectricTestRunner::class)
class VideoActionsTest : SiteTest() {

    /**
     * The library copy and the site's own file of the same video, compared byte for byte after a
     * download.
     */
    private val forestWalk = File(LibrarySync.libraryRoot(), "2D/Nature/forest walk.mp4")
    private val siteForestWalk = File(sampleSite(), "2D/Nature/forest walk.mp4")

    /**
     * Makes the video local before launch. copyTo throws if the target already exists, which the
     * cleanup in SiteTest prevents.
     */
    private fun keepForestWalkLocally() {
        forestWalk.parentFile!!.mkdirs()
        siteForestWalk.copyTo(forestWalk)
    }

    @Test
    fun downloadSavesTheVideoAndMovesItsRow() {
        val activity = launchApp()
        activity.awaitStatus("Ready")
        activity.card("Forest Walk").actionBtn.performClick()
        // The toast marks the download's end, and comparing bytes any earlier could catch a
        // partial file.
        awaitUntil({ "the download" }) { ShadowToast.getTextOfLatestToast() == "Saved forest walk.mp4" }
        assertTrue(siteForestWalk.readBytes().contentEquals(forestWalk.readBytes()))
        // Once saved, the card offers Play and Delete and sits first under the local header.
        assertEquals(listOf("On your Quest", "  Nature", "Forest Walk [▶ Play] [Delete]"), activity.rowTexts().take(3))
    }

    @Test
    fun downloadCancelledWithTheScreenReportsNoFailure() {
        val activity = launchApp()
        activity.awaitStatus("Ready")
        activity.card("Forest Walk").actionBtn.performClick()
        // Cancels the activity's coroutine scope, as closing the screen would, while the download
        // is running.
        activity.lifecycleScope.cancel()
        // The file still reaches full length, so the copy itself finishes after the cancel.
        awaitUntil({ "the download's end" }) { forestWalk.length() == siteForestWalk.length() }
        Thread.sleep(200)
        // The pause and idle give any late result time to post to the main thread before the check
        // that none did.
        shadowOf(Looper.getMainLooper()).idle()
        // The status keeps the downloading line and no toast appears, so a cancelled download
        // reports neither success nor failure.
        assertEquals("Downloading forest walk.mp4", activity.status())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun downloadOfAMissingVideoShowsTheFailure() {
        withTempSite { media ->
            pointAppAt(site.url, media.url)
            val activity = launchApp()
            activity.awaitStatus("Ready")
            activity.card("Beach").actionBtn.performClick()
            assertTrue(activity.awaitStatus("Download failed: ").startsWith("Download failed: HTTP 404 "))
            // After the failure the card still offers Download.
            assertEquals("Beach [↓ Download]", activity.rowTexts().last { it.startsWith("Beach") })
        }
    }

    @Test
    fun playOpensTheFileInTheMediaPlayerThroughTheFileProvider() {
        keepForestWalkLocally()
        val player = ComponentName("com.oculus.mediaplayer", "com.oculus.mediaplayer.PlayerActivity")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(player)
        packages.addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("video/*")
        })
        val activity = launchApp()
        activity.awaitStatus("Ready")
        val card = activity.card("Forest Walk")
        card.actionBtn.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("video/*", started.type)
        // The data uri's authority is the app's file provider, so the player receives a content
        // uri rather than a raw file path.
        assertEquals("com.dorlano.twodthreedvrviewer.fileprovider", started.data!!.authority)
        assertEquals(player, started.component)

        // With the file gone, a tap on the thumbnail of the already-bound card starts no player
        // and shows a toast instead.
        forestWalk.delete()
        card.thumb.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("File missing — tap Scan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteAsksThenRemovesTheFileAndItsThumbnail() {
        keepForestWalkLocally()
        val activity = launchApp()
        activity.awaitStatus("Ready")
        // The thumbnail cached during load for the local video must exist before the delete.
        val thumb = ThumbCache.cacheFile(activity.catalog.first { it.file == "forest walk.mp4" })
        assertTrue(thumb.exists())

        activity.card("Forest Walk").deleteBtn.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete from Quest?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Nothing is removed until the positive button is clicked. The wait then covers the file's
        // removal and the rebuilt list, whose first row is the server header again because no
        // video is local.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUntil({ "the delete" }) { !forestWalk.exists() && activity.rowTexts().first() == "Download from server" }
        assertFalse(thumb.exists())
    }
}
