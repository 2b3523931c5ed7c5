/*
 * Test helpers that drive MainActivity under Robolectric against a local HTTP site. System
 * properties point the app at the site, and launchApp sets permissions and storage before it
 * builds the activity. awaitUntil pumps the main looper while real background work finishes. The
 * row helpers bind every adapter position into fresh views and read the list as text. SiteTest
 * starts a server for each test and empties the library and Download folders before and after.
 */
package com.dorlano.twodthreedvrviewer

import android.Manifest
import android.app.AppOpsManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorlano.twodthreedvrviewer.databinding.ItemVideoCardBinding
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.SiteServer

/** Points the library, media and log sites at [url]. */
internal fun pointAppAt(url: String, media: String = url) {
    // Set these before launchApp so the activity built there sees them. Only media can point
    // elsewhere, and the log always goes to the library url.
    System.setProperty("library.url", url)
    System.setProperty("media.url", media)
    System.setProperty("log.url", url)
}

/** Launches MainActivity as the user does, with storage permission and all-files access as given. */
internal fun launchApp(grantStorage: Boolean = true, allFilesAccess: Boolean = true): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // Without this grant the activity requests the permission at start, and StartAndLoadTest
    // answers that request by hand.
    if (grantStorage) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
    ShadowEnvironment.addExternalDir("sdcard")
    if (!allFilesAccess) {
        // MODE_IGNORED on the all-files op leaves that access ungranted, so Scan opens the
        // settings screen instead.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED,
        )
    }
    // setup() runs create, start, postCreate, resume and visible, so any startup work the activity
    // begins is already under way when this returns.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Polls done every 10 ms of wall time, idling the main looper for 10 ms before each check so
 * results that background threads post get delivered. The what argument is built only for the
 * failure message. For example, with the 20_000 ms default and a condition that never holds, this
 * fails after about 20 s with 'timed out waiting for …'.
 */
internal fun awaitUntil(what: () -> String, timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        // This is checked after done, so a condition that is met on the last pass still succeeds.
        check(System.currentTimeMillis() < end) { "timed out waiting for ${what()}" }
        Thread.sleep(10)
    }
}

internal fun MainActivity.status(): String = findViewById<TextView>(R.id.statusText).text.toString()

/** Waits for a status line that starts with one of [prefixes] and returns it. */
internal fun MainActivity.awaitStatus(vararg prefixes: String): String {
    // Uses startsWith rather than equality, because status lines carry counts or error text after
    // a fixed opening.
    awaitUntil({ "status ${prefixes.toList()}, last '${status()}'" }) { prefixes.any { status().startsWith(it) } }
    return status()
}

/** Binds every row of the list the way the screen does: header text views and video cards. */
internal fun MainActivity.boundRows(): List<View> {
    val parent = findViewById<RecyclerView>(R.id.recycler)
    // Creates a new view holder for each position instead of reading the RecyclerView's children.
    // Rows that are off screen or not yet laid out are still read, each bound fresh from the
    // adapter's current data.
    return (0 until adapter.itemCount).map { i ->
        adapter.createViewHolder(parent, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
    }
}

/** Each row as the screen shows it: a header's text, or a card's title and visible button words. */
internal fun MainActivity.rowTexts(): List<String> = boundRows().map { view ->
    if (view is TextView) {
        // Header rows are plain TextViews, and every other row is read as a card.
        view.text.toString()
    } else {
        val b = ItemVideoCardBinding.bind(view)
        // The delete word appears only when that button is visible. A local video reads 'Beach [▶
        // Play] [Delete]', and one on the server only reads 'Beach [↓ Download]'.
        val delete = if (b.deleteBtn.visibility == View.VISIBLE) " [${b.deleteBtn.text}]" else ""
        "${b.title.text} [${b.actionBtn.text}]$delete"
    }
}

/**
 * first throws NoSuchElementException when no card has exactly this title.
 */
internal fun MainActivity.card(title: String): ItemVideoCardBinding =
    boundRows().filter { it !is TextView }.map { ItemVideoCardBinding.bind(it) }.first { it.title.text == title }

/**
 * -Dsite.dir overrides the served folder. The relative default resolves against the test run's
 * working directory.
 */
internal fun sampleSite() = File(System.getProperty("site.dir", "stubs/site"))

/** Runs [block] against a stand-in serving a fresh folder, holding data/manifest.json when [manifest] is given. */
internal fun withTempSite(manifest: String? = null, block: (SiteServer) -> Unit) {
    // The JUnit rule is used by hand here, so create and delete are called explicitly.
    val dir = TemporaryFolder().apply { create() }
    try {
        if (manifest != null) File(dir.root, "data").apply { mkdirs() }.resolve("manifest.json").writeText(manifest)
        // use closes the server even when block throws, and the finally then removes the folder.
        // With no manifest, a request for data/manifest.json gets 404.
        SiteServer(dir.root).use(block)
    } finally {
        dir.delete()
    }
}

/** A test against the stand-in site, from a clean library folder that it leaves behind clean. */
abstract class SiteTest {
    /**
     * A new server on a new port for each test, so the url differs from test to test.
     */
    protected lateinit var site: SiteServer

    @Before
    fun startSite() {
        // Cleaning here as well means each test starts from an empty library, whatever is already
        // on disk.
        cleanSdcard()
        site = SiteServer(sampleSite())
        pointAppAt(site.url)
    }

    @After
    fun stopSite() {
        site.close()
        cleanSdcard()
    }

    private fun cleanSdcard() {
        LibrarySync.libraryRoot().deleteRecursively()
        // Download is wiped too, because the Scan test puts a file there for Scan to move.
        File("/sdcard/Download").deleteRecursively()
    }
}
