/*
 * Runs the main library screen. It gets storage access, builds a catalog from a server manifest,
 * and shows that catalog as a grid of header rows and video cards under the 2D, 3D and VR tabs.
 * Startup goes from onCreate through the runtime permission launcher and the all-files access
 * check into bootstrapLibrary, which builds the catalog and may go straight on to the four-step
 * scan. The activity owns catalog, activeTab and scanRunning. showTab turns the catalog into rows
 * for RowAdapter, and each card's buttons call back into playLocal, download or deleteLocal.
 */
package com.dorlano.twodthreedvrviewer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorlano.twodthreedvrviewer.databinding.ActivityMainBinding
import com.dorlano.twodthreedvrviewer.databinding.ItemVideoCardBinding
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is touched; setStatus, setScanBusy and both launcher
     * callbacks depend on it already being set.
     */
    private lateinit var binding: ActivityMainBinding

    /** Grid columns; header rows span the full width, video cards take one column. */
    private val gridSpan = 4

    /**
     * Built when the activity is constructed, with method references, so every card click runs
     * playLocal, download or deleteLocal on this activity.
     */
    internal val adapter = RowAdapter(
        onPlay = ::playLocal,
        onDownload = ::download,
        onDelete = ::deleteLocal
    )
    /**
     * Starts empty and is replaced as a whole by bootstrapLibrary and by step 2 of each full scan;
     * every tab, the thumbnail sync and the idle summary read from it.
     */
    internal var catalog: List<CatalogEntry> = emptyList()
    /**
     * Holds the label passed by the tab buttons ("2D", "3D" or "VR"). Rebuilds reuse it so the
     * user stays on the same tab, and findLocalOrphans receives it as well.
     */
    internal var activeTab: String = "2D"
    /**
     * Written only by setScanBusy. While true, the Scan button, download and deleteLocal all
     * ignore input.
     */
    private var scanRunning: Boolean = false

    /**
     * Adds a "startup:" prefix so the remote log can tell startup milestones apart from other info
     * reports.
     */
    private fun logStep(step: String) {
        RemoteLog.report("info", "startup: $step")
    }

    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * activity is started. Only when every requested permission comes back granted does the flow
     * go on to the all-files check; otherwise it stops with a status line and a toast.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.all { it }) {
                logStep("storage permission granted")
                promptAllFilesAccessIfNeeded()
            } else {
                setStatus("Storage permission required — allow access to scan and save videos")
                setScanBusy(false)
                RemoteLog.report("warn", "storage permission denied")
                Toast.makeText(
                    this,
                    "Allow storage access to scan Download/Movies and save videos under 2D3DVRViewer/",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Ignores the Settings result code and asks StorageHelper again, because only the access state
     * after returning matters.
     */
    private val allFilesAccessLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (StorageHelper.hasFullStorageAccess(this)) {
                bootstrapLibrary()
            } else {
                setStatus("All-files access required — enable for 2D3DVRViewer in Settings")
                setScanBusy(false)
                RemoteLog.report("warn", "all-files access not granted")
                Toast.makeText(
                    this,
                    "Turn on “Allow access to manage all files” so videos can be saved under /sdcard/2D3DVRViewer/",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Runs the startup in order: crash logger, layout, grid, listeners, then the permission chain
     * that eventually reaches bootstrapLibrary.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before inflation so that a crash while building the layout is still reported.
        installCrashLogger()
        logStep("onCreate begin")
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logStep("layout inflated")
        binding.versionFooter.text = ""

        binding.recycler.adapter = adapter
        // Headers take all gridSpan columns and video cards take one. With a span of 4, a header
        // is followed by rows of four cards.
        val grid = GridLayoutManager(this, gridSpan).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Positions outside the rows list get the full span, because getItemViewType
                    // indexes rows directly and would throw for them.
                    return if (position < 0 || position >= adapter.itemCount) {
                        gridSpan
                    } else if (adapter.getItemViewType(position) == HEADER) {
                        gridSpan
                    } else {
                        1
                    }
                }
            }
        }
        binding.recycler.layoutManager = grid
        logStep("recycler ready")

        binding.tab2d.setOnClickListener { showTab("2D") }
        binding.tab3d.setOnClickListener { showTab("3D") }
        binding.tabvr.setOnClickListener { showTab("VR") }
        // The scanRunning check here is repeated inside runFullScan, so a tap during bootstrap or
        // a scan does nothing.
        binding.scanBtn.setOnClickListener {
            if (!scanRunning) runFullScan()
        }

        // If the permissions are already held, the request is skipped and the flow goes straight
        // to the all-files step.
        if (hasStoragePermission()) {
            promptAllFilesAccessIfNeeded()
        } else {
            setStatus("Waiting for storage permission…")
            setScanBusy(false)
            permissionLauncher.launch(requiredStoragePermissions())
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later only READ_MEDIA_VIDEO is requested. Earlier versions need
     * both the read and the write external storage permissions.
     */
    private fun requiredStoragePermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    private fun hasStoragePermission(): Boolean {
        // Returns true only if every permission in the set is granted; a single missing one makes
        // the whole check fail.
        return requiredStoragePermissions().all { perm ->
            ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Saving to /sdcard/2D3DVRViewer/ needs "All files access"; ask for it once storage
     * permission is granted, otherwise load the library right away.
     */
    private fun promptAllFilesAccessIfNeeded() {
        if (StorageHelper.hasFullStorageAccess(this)) {
            bootstrapLibrary()
            return
        }
        // The all-files settings screen exists only from Android 11 (R). Below that,
        // bootstrapLibrary runs without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStatus("Allow all-files access for 2D3DVRViewer…")
            // The scan control is shown as idle while the user is away in Settings;
            // allFilesAccessLauncher's callback continues the flow on return.
            setScanBusy(false)
            Toast.makeText(
                this,
                "Enable “Allow access to manage all files” on the next screen, then return and tap Scan",
                Toast.LENGTH_LONG
            ).show()
            // If no activity can handle the intent, launch throws. The fallback opens settings
            // through StorageHelper and bootstraps at once instead of waiting for a result.
            try {
                allFilesAccessLauncher.launch(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                        // A "package:" URI sends the user straight to this app's entry instead of
                        // the list of all apps.
                        data = Uri.parse("package:$packageName")
                    }
                )
            } catch (_: Exception) {
                StorageHelper.openAllFilesAccessSettings(this)
                bootstrapLibrary()
            }
        } else {
            bootstrapLibrary()
        }
    }

    /**
     * Returns true only when access is already held. On Android 11 and later it shows why, opens
     * settings and returns false so the caller stops. Below Android 11 it returns false without
     * any message.
     */
    private fun requireFullStorageAccess(): Boolean {
        if (StorageHelper.hasFullStorageAccess(this)) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStatus("All-files access required — open Settings and allow file management")
            Toast.makeText(
                this,
                "Enable “Allow access to manage all files” for 2D3DVRViewer, then tap Scan again",
                Toast.LENGTH_LONG
            ).show()
            StorageHelper.openAllFilesAccessSettings(this)
            RemoteLog.report("warn", "scan blocked: all-files access missing")
        }
        return false
    }

    /**
     * The only place that changes the busy state. It keeps scanRunning, the button's enabled state
     * and the swap between the button and the spinner in step.
     */
    private fun setScanBusy(busy: Boolean) {
        scanRunning = busy
        binding.scanBtn.isEnabled = !busy
        binding.scanBtn.visibility = if (busy) View.GONE else View.VISIBLE
        binding.busySpinner.visibility = if (busy) View.VISIBLE else View.GONE
    }

    internal fun setStatus(text: String) {
        binding.statusText.text = text
    }

    /**
     * Chains onto whatever default handler exists, so the platform's normal crash handling still
     * runs after the remote report. When the current default is already crashLogger, it returns
     * early; otherwise an activity recreated in the same process would wrap its own handler again.
     */
    private fun installCrashLogger() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        if (prev != null && prev === crashLogger) return
        crashLogger = Thread.UncaughtExceptionHandler { t, e ->
            RemoteLog.report("error", "crash ${t.name}: ${e.message}", e)
            prev?.uncaughtException(t, e)
        }
        Thread.setDefaultUncaughtExceptionHandler(crashLogger)
    }

    /**
     * Runs on the lifecycle scope on the main thread. Only the manifest fetch moves to IO, and the
     * catalog is built and rendered back on the main thread. When access is held, the scan that
     * follows manages the busy state itself and clears it in its finally block.
     */
    private fun bootstrapLibrary() {
        lifecycleScope.launch {
            setScanBusy(true)
            try {
                logStep("bootstrap: fetch manifest")
                setStatus("Loading library list from server…")
                // The library base URL can be overridden through a system property; otherwise the
                // built-in default is used.
                val base = System.getProperty("library.url", "https://library.example").trimEnd(*charArrayOf())
                val manifest = withContext(Dispatchers.IO) { fetchManifest(base) }
                // Used only for the log line. A missing 2D section counts as 0.
                val total2d = manifest.twoD?.sections?.sumOf { it.items.size } ?: 0
                logStep("bootstrap: build catalog ($total2d")
                catalog = ManifestClient.buildCatalog(
                    manifest,
                    LibrarySync.libraryRoot().path,
                    base
                )
                logStep("bootstrap: showTab $activeTab")
                showTab(activeTab)
                logStep("bootstrap: tab rendered")
                if (StorageHelper.hasFullStorageAccess(this@MainActivity)) {
                    logStep("bootstrap: startup scan")
                    runFullScanInternal()
                } else {
                    setScanBusy(false)
                    // Zero counts keep the moved, purged and failed parts out of the summary,
                    // leaving only the local and download totals.
                    finishIdleStatus(moved = 0, thumbsFailed = 0, thumbsPurged = 0)
                }
                logStep("bootstrap: done")
            } catch (e: Exception) {
                // Cancellation, such as the activity being destroyed, is rethrown so the coroutine
                // ends properly instead of being shown as a load error.
                if (e is CancellationException) throw e
                // Falls back to the exception's class name when there is no message, so the status
                // line is never left blank after "Error loading library:".
                val msg = e.message ?: e.javaClass.simpleName
                setStatus("Error loading library: $msg")
                setScanBusy(false)
                RemoteLog.report("error", "bootstrap failed: $msg", e)
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Both guards run before launching: a scan already in progress, and missing all-files access,
     * which also sends the user to Settings.
     */
    private fun runFullScan() {
        if (scanRunning) return
        if (!requireFullStorageAccess()) return
        lifecycleScope.launch { runFullScanInternal() }
    }

    /**
     * The steps run in a fixed order. The tab is re-rendered after step 1 so moved files show as
     * local under the old catalog, and again after step 2 with the new one. The keep set is taken
     * from the new catalog before purging, so thumbnails of current entries survive. finally
     * clears the busy state on success, failure and cancellation alike.
     */
    private suspend fun runFullScanInternal() {
        setScanBusy(true)
        try {
            val base = System.getProperty("library.url", "https://library.example").trimEnd(*charArrayOf())

            setStatus("Step 1/4 — Scanning Download & Movies for matching files…")
            val moved = withContext(Dispatchers.IO) { organizeFilesStep() }
            showTab(activeTab)

            setStatus("Step 2/4 — Fetching library from server…")
            val manifest = withContext(Dispatchers.IO) { fetchManifest(base) }
            catalog = ManifestClient.buildCatalog(manifest, LibrarySync.libraryRoot().path, base)
            showTab(activeTab)

            setStatus("Step 3/4 — Cleaning unused thumbnails…")
            val keep = ThumbCache.neededCacheFiles(catalog)
            val purged = withContext(Dispatchers.IO) { purgeThumbnailsStep(keep) }

            setStatus("Step 4/4 — Syncing thumbnails 0/${catalog.size}")
            // Runs on the main coroutine and switches to IO for each entry, so status updates
            // between downloads happen on the UI thread.
            val thumbsFailed = syncThumbnails()

            // A full refresh makes every card re-read its thumbnail from the cache.
            adapter.notifyDataSetChanged()
            showTab(activeTab)
            finishIdleStatus(moved, thumbsFailed, purged)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val msg = e.message ?: e.javaClass.simpleName
            setStatus("Scan failed: $msg")
            RemoteLog.report("error", "scan failed: $msg", e)
            Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
        } finally {
            setScanBusy(false)
        }
    }

    /** Downloads missing thumbnails only; bindVideo reads them from the cache. Returns the failure count. */
    private suspend fun syncThumbnails(): Int {
        // Creates the cache directory before any entry is written to it.
        LibrarySync.thumbCacheRoot().mkdirs()
        // A mutable int holder, so the same counter object can be passed to SyncThumbnailsTask
        // together with total.
        val done = Ref.IntRef()
        var failed = 0
        val total = catalog.size
        for (entry in catalog) {
            val out = ThumbCache.cacheFile(entry)
            // An empty cached file counts as missing and is downloaded again.
            if (out.exists() && out.length() > 0L) {
                done.element++
                if (done.element % 10 == 0 || done.element == total) {
                    setStatus("Step 4/4 — Thumbnails ${done.element}/$total (up to date: ${done.element - failed}, failed: $failed)")
                }
                continue
            }
            try {
                withContext(Dispatchers.IO) {
                    SyncThumbnailsTask(entry, out, this@MainActivity, done, total).run()
                }
                // done counts only successes. With 5 entries and one failure it ends at 4.
                done.element++
            } catch (e: Exception) {
                // Cancellation stops the whole loop instead of being counted as a failed
                // thumbnail.
                if (e is CancellationException) throw e
                failed++
                if (failed <= 8) {
                    RemoteLog.report(
                        "warn",
                        "thumb fail ${entry.item.thumbnail}: ${e.message}"
                    )
                }
            }
            // Runs after each download attempt so a new thumbnail appears as soon as it is cached.
            setStatus("Step 4/4 — Thumbnails ${done.element}/$total (failed: $failed)")
            adapter.notifyDataSetChanged()
        }
        return failed
    }

    /**
     * Builds the one-line idle summary. For 12 entries with 9 local, 2 orphans and nothing else,
     * it reads "Ready — tap Scan to sync again · 9 on Quest (2 not on server), 3 to download".
     */
    private fun finishIdleStatus(moved: Int, thumbsFailed: Int, thumbsPurged: Int) {
        val localCount = catalog.count { LibrarySync.isLocal(it) }
        val orphanCount = LibrarySync.findLocalOrphans(catalog, activeTab).size
        // Every entry that is not local counts as still to download.
        val remoteCount = catalog.size - localCount
        val summary = buildString {
            append("Ready — tap Scan to sync again")
            append(" · $localCount on Quest")
            if (orphanCount > 0) append(" ($orphanCount not on server)")
            if (remoteCount > 0) append(", $remoteCount to download")
            if (moved > 0) append(" · moved $moved")
            if (thumbsPurged > 0) append(" · purged $thumbsPurged thumb(s)")
            if (thumbsFailed > 0) append(" · $thumbsFailed thumb(s) failed")
        }
        setStatus(summary)
    }

    /**
     * Drops any download marker, re-renders the current tab from the existing catalog and resets
     * the summary with zero counts.
     */
    internal fun refreshActiveTab() {
        adapter.clearDownloadState()
        showTab(activeTab)
        finishIdleStatus(0, 0, 0)
    }

    internal fun showTab(tab: String) {
        // Set before the rows are built, so the chosen tab is remembered even if building them
        // throws.
        activeTab = tab
        try {
            adapter.submit(LibrarySync.buildRowsForTab(tab, catalog))
        } catch (e: Exception) {
            RemoteLog.report("error", "showTab $tab failed: ${e.message}", e)
            // Rethrown after logging, so callers such as bootstrapLibrary and the scan still show
            // their own error.
            throw e
        }
    }

    /**
     * Opens a downloaded file in a player. A missing file gets a toast and a log entry instead of
     * an intent.
     */
    private fun playLocal(entry: CatalogEntry) {
        val file = File(entry.localPath)
        if (!file.exists()) {
            RemoteLog.report("warn", "play missing file: ${entry.localPath}")
            Toast.makeText(this, "File missing — tap Scan", Toast.LENGTH_SHORT).show()
            return
        }
        // The authority must match this app's FileProvider declaration, which is built from
        // packageName plus ".fileprovider".
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            // Without this flag the receiving player could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Prefers an explicit intent to a known player. When none matches, the plain implicit
        // intent is used.
        val playerIntent = resolveMediaPlayerIntent(intent) ?: intent
        try {
            startActivity(playerIntent)
        } catch (e: Exception) {
            RemoteLog.report("warn", "direct play failed: ${e.message}")
            try {
                // Retries with the implicit intent so the system can choose any handler. When no
                // preferred player was found, this retries the same intent.
                startActivity(intent)
            } catch (e2: Exception) {
                RemoteLog.report("error", "play failed: ${e2.message}", e2)
                Toast.makeText(this, "No video player found", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Picks the Quest media player or gallery among the activities that can open the video, if any. */
    private fun resolveMediaPlayerIntent(intent: Intent): Intent? {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity requires for implicit intents.
        val matches = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val preferredPackages = listOf(
            "com.oculus.mediaplayer",
            "com.oculus.gallery",
            "",
            "com.oculus.vrshell"
        )
        // Takes the first match in the order the package manager returns, not the order of
        // preferredPackages. A match needs a listed package name (ignoring case), a label
        // containing one of the phrases, or a class name containing "MediaPlayer".
        val preferred = matches.firstOrNull { info ->
            val pkg = info.activityInfo?.packageName ?: ""
            val label = info.loadLabel(packageManager)?.toString() ?: ""
            val cls = info.activityInfo?.name ?: ""
            preferredPackages.any { pkg.equals(it, ignoreCase = true) } ||
                label.contains("Media Player", true) ||
                label.contains("Gallery", true) ||
                label.contains("Quest TV", true) ||
                cls.contains("MediaPlayer", true)
        } ?: return null
        // Copies the data, type and read-grant flag of the original, then makes it explicit by
        // naming the chosen activity.
        return Intent(intent).apply {
            setClassName(preferred.activityInfo.packageName, preferred.activityInfo.name)
        }
    }

    private fun download(entry: CatalogEntry) {
        // Ignores a second tap on the file already downloading, and any download while a scan
        // runs. Only one downloadingFile is tracked at a time.
        if (adapter.downloadingFile == entry.file || scanRunning) return
        if (!requireFullStorageAccess()) return
        // Marks the card at 0% before the coroutine starts, so its button is disabled straight
        // away.
        adapter.setDownloadState(entry.file, 0)
        setStatus("Downloading ${entry.file}")
        lifecycleScope.launch {
            downloadEntry(entry)
        }
    }

    private fun deleteLocal(entry: CatalogEntry) {
        // scanRunning is checked only when the dialog opens; the deletion itself runs after the
        // user confirms.
        if (scanRunning) return
        AlertDialog.Builder(this)
            .setTitle("Delete from Quest?")
            .setMessage("Delete ${entry.file} from this headset?")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    finishDeleteLocal(entry)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Holds the current rows and a single download marker. Each change calls notifyDataSetChanged,
     * so every visible card is rebound.
     */
    internal class RowAdapter(
        private val onPlay: (CatalogEntry) -> Unit,
        private val onDownload: (CatalogEntry) -> Unit,
        private val onDelete: (CatalogEntry) -> Unit
    ) : RecyclerView.Adapter<RowAdapter.VH>() {
        private var rows: List<ListRow> = emptyList()
        /**
         * Compared with each entry's file name to decide which card shows progress. It can only be
         * changed through setDownloadState and clearDownloadState.
         */
        var downloadingFile: String? = null
            private set
        /**
         * Shown as "N%" on the downloading card; a negative value leaves the button text empty.
         */
        private var downloadProgress = 0

        fun submit(list: List<ListRow>) {
            rows = list
            notifyDataSetChanged()
        }

        fun setDownloadState(file: String, progress: Int) {
            downloadingFile = file
            downloadProgress = progress
            notifyDataSetChanged()
        }

        fun clearDownloadState() {
            downloadingFile = null
            downloadProgress = 0
            notifyDataSetChanged()
        }

        /**
         * Indexes rows directly and throws for positions out of range, which is why the grid's
         * span lookup checks the range first.
         */
        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is ListRow.Header -> HEADER
            is ListRow.Video -> VIDEO
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val inf = LayoutInflater.from(parent.context)
            return when (viewType) {
                HEADER -> {
                    // Headers are built in code rather than from a layout; setPadding takes values
                    // in pixels.
                    val tv = TextView(parent.context).apply {
                        setPadding(16, 20, 16, 6)
                        setTextColor(0xFFE8EAEF.toInt())
                        textSize = 15f
                    }
                    VH(tv)
                }
                else -> VH(ItemVideoCardBinding.inflate(inf, parent, false).root)
            }
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The cast matches the plain TextView that onCreateViewHolder creates for HEADER rows.
            when (val row = rows[position]) {
                is ListRow.Header -> (holder.itemView as TextView).text = row.text
                is ListRow.Video -> bindVideo(holder.itemView, row)
            }
        }

        /**
         * Cards are recycled, so every branch sets each listener, clickable flag and visibility.
         * Otherwise a card could keep the previous video's Play or Delete action. The thumbnail is
         * cleared when the item has none, when the cache file is missing or empty, and when
         * decoding fails, so a stale image never stays.
         */
        private fun bindVideo(view: View, row: ListRow.Video) {
            val b = ItemVideoCardBinding.bind(view)
            b.title.text = row.entry.item.title
            if (!row.entry.item.thumbnail.isBlank()) {
                val cached = ThumbCache.cacheFile(row.entry)
                if (cached.exists() && cached.length() > 0L) {
                    // Decodes on the main thread during each bind; a null bitmap falls through to
                    // clearing the image.
                    BitmapFactory.decodeFile(cached.absolutePath)?.let { b.thumb.setImageBitmap(it) }
                        ?: b.thumb.setImageDrawable(null)
                } else {
                    b.thumb.setImageDrawable(null)
                }
            } else {
                b.thumb.setImageDrawable(null)
            }

            val downloading = downloadingFile == row.entry.file
            // Local takes priority: a file that is already on the device shows Play even if it
            // still matches downloadingFile.
            when {
                row.local -> {
                    b.actionBtn.text = "▶ Play"
                    b.actionBtn.isEnabled = true
                    b.actionBtn.setBackgroundColor(0xFF2E7D32.toInt())
                    b.actionBtn.setOnClickListener { onPlay(row.entry) }
                    b.thumb.setOnClickListener { onPlay(row.entry) }
                    b.thumb.isClickable = true
                    b.deleteBtn.visibility = View.VISIBLE
                    b.deleteBtn.setOnClickListener { onDelete(row.entry) }
                }
                downloading -> {
                    b.actionBtn.text = if (downloadProgress >= 0) "$downloadProgress%" else ""
                    b.actionBtn.isEnabled = false
                    b.actionBtn.setBackgroundColor(0xFF555555.toInt())
                    b.actionBtn.setOnClickListener(null)
                    b.thumb.setOnClickListener(null)
                    b.thumb.isClickable = false
                    b.deleteBtn.visibility = View.GONE
                    b.deleteBtn.setOnClickListener(null)
                }
                else -> {
                    b.actionBtn.text = "↓ Download"
                    b.actionBtn.isEnabled = true
                    b.actionBtn.setBackgroundColor(0xFF1565C0.toInt())
                    b.actionBtn.setOnClickListener { onDownload(row.entry) }
                    b.thumb.setOnClickListener(null)
                    b.thumb.isClickable = false
                    b.deleteBtn.visibility = View.GONE
                    b.deleteBtn.setOnClickListener(null)
                }
            }
            // Orphan rows get a slightly dimmed title; every other row is set back to full opacity
            // because the view may be recycled.
            b.title.alpha = if (row.orphan) 0.85f else 1f
        }

        override fun getItemCount(): Int = rows.size

        /**
         * A plain holder. bindVideo binds the card binding again from itemView on each bind.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v)
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and read by both onCreateViewHolder and the
         * grid's span lookup.
         */
        private const val HEADER = 0
        private const val VIDEO = 1

        /** The handler that installCrashLogger chained, so a recreated screen does not chain it again. */
        private var crashLogger: Thread.UncaughtExceptionHandler? = null
    }
}
