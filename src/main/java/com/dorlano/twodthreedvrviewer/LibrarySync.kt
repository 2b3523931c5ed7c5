/*
 * Keeps a library folder on shared storage in step with a catalog of video entries.
 * organizeByFilename walks the download and movie folders and moves any file whose name matches a
 * catalog entry to that entry's local path. findLocalOrphans reports library videos under a tab
 * folder that no catalog entry points to, and buildRowsForTab combines those with the catalog's
 * local and remote entries into header and video rows. deleteLocalVideo and purgeUnusedThumbnails
 * remove videos and cached thumbnails, with thumbnails kept in a hidden folder inside the library
 * root.
 */
package com.dorlano.twodthreedvrviewer

import android.os.Environment
import android.util.Log
import java.io.File
import java.io.IOException

object LibrarySync {

    private const val TAG = "LibrarySync"

    /**
     * Entries carry the leading dot because they are compared against "." plus the lowercased file
     * extension.
     */
    private val videoExtensions = setOf(".mp4", ".mkv", ".mov", ".webm", ".avi", ".m4v")

    fun libraryRoot(): File =
        File("/sdcard/2D3DVRViewer")

    fun thumbCacheRoot(): File =
        File(libraryRoot(), ".thumbs")

    /**
     * Checking exists first matters because mkdirs returns false for a directory that is already
     * there, which would otherwise throw.
     */
    fun ensureParentDirs(file: File) {
        val parent = file.parentFile ?: throw IOException("Cannot resolve parent directory for ${file.absolutePath}")
        if (!parent.exists() && !parent.mkdirs()) {
            throw IOException("Cannot create directory ${parent.absolutePath}")
        }
    }

    // Moves files from the download/movie folders into the library when their name matches a catalog entry.
    fun organizeByFilename(
        catalog: List<CatalogEntry>,
        onProgress: ((scanned: Int, moved: Int, detail: String) -> Unit)? = null
    ): Int {
        // Keys are lowercased, so "Clip.MP4" and "clip.mp4" share the key "clip.mp4", and when
        // names collide only the first entry in catalog order is kept.
        val byFilename = catalog.groupBy { it.file.lowercase() }
            .mapValues { (_, v) -> v.first() }

        // distinctBy only drops identical absolute path strings, and absolutePath does not resolve
        // links, so one folder reached by two spellings can be walked twice.
        val downloadDirs = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            File("/sdcard/Download"),
            File("/sdcard/Downloads"),
            File("/storage/emulated/0/Download"),
            File("/storage/emulated/0/Downloads"),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            File("/sdcard/Movies"),
            File("/storage/emulated/0/Movies")
        ).distinctBy { it.absolutePath }

        val lib = libraryRoot()
        lib.mkdirs()
        var moved = 0
        var scanned = 0

        for (dlDir in downloadDirs) {
            if (!dlDir.exists()) {
                onProgress?.invoke(scanned, moved, "Skipped ${dlDir.name} (folder not found)")
                continue
            }
            onProgress?.invoke(scanned, moved, "Scanning ${dlDir.name}" + "")
            // Skipping files under the library root stops the walk from picking up files already
            // moved into it.
            dlDir.walkTopDown().maxDepth(20)
                .filter { it.isFile && !it.absolutePath.startsWith(lib.absolutePath) }
                .forEach { file ->
                    scanned++
                    if (scanned % 12 == 0) {
                        onProgress?.invoke(scanned, moved, "Scanning ${dlDir.name} ($scanned files checked)…")
                    }
                    val entry = byFilename[file.name.lowercase()] ?: return@forEach
                    val dest = File(entry.localPath)
                    // A file already sitting at its destination, compared without case, is left
                    // alone and not counted.
                    if (dest.exists() && file.absolutePath.equals(dest.absolutePath, ignoreCase = true)) {
                        return@forEach
                    }
                    onProgress?.invoke(scanned, moved, "Moving ${file.name} → 2D3DVRViewer/${entry.relVideo}")
                    ensureParentDirs(dest)
                    // renameTo can fail, for example across file systems, so copy-then-delete is
                    // the fallback; copyTo throws on failure and that exception leaves this method
                    // uncaught.
                    if (dest.exists()) dest.delete()
                    if (file.renameTo(dest)) {
                        moved++
                        Log.i(TAG, "moved ${file.name} -> ${dest.path}")
                    } else {
                        file.copyTo(dest, overwrite = true)
                        file.delete()
                        moved++
                        Log.i(TAG, "copy+delete ${file.name} -> ${dest.path}")
                    }
                }
        }

        val summary = if (moved > 0) {
            "Moved $moved file(s) into library"
        } else {
            "Local folders scanned"
        }
        onProgress?.invoke(scanned, moved, summary)
        return moved
    }

    /**
     * Any failure during the walk is logged and turned into an empty list, so callers see no
     * orphans rather than an error.
     */
    fun findLocalOrphans(catalog: List<CatalogEntry>, tab: String): List<CatalogEntry> {
        return try {
            findLocalOrphansInternal(catalog, tab)
        } catch (e: Exception) {
            Log.w(TAG, "findLocalOrphans failed: ${e.message}")
            emptyList()
        }
    }

    private fun findLocalOrphansInternal(catalog: List<CatalogEntry>, tab: String): List<CatalogEntry> {
        // Paths are lowercased so a library file matches its catalog entry regardless of case.
        val knownLocal = catalog.filter { it.tab == tab }
            .map { File(it.localPath).absolutePath.lowercase() }
            .toSet()
        val lib = libraryRoot()
        val tabDir = File(lib, tab)
        if (!tabDir.exists()) return emptyList()
        val thumbPrefix = thumbCacheRoot().absolutePath
        val out = mutableListOf<CatalogEntry>()
        tabDir.walkTopDown().maxDepth(12)
            .filter { it.isFile && !it.absolutePath.startsWith(thumbPrefix) }
            .forEach { file ->
                val ext = ".${file.extension.lowercase()}"
                if (ext !in videoExtensions) return@forEach
                if (file.absolutePath.lowercase() in knownLocal) return@forEach
                out.add(orphanEntry(file, tab, lib))
            }
        // Orphans are ordered by file name without regard to case.
        return out.sortedBy { it.file.lowercase() }
    }

    private fun orphanEntry(file: File, tab: String, lib: File): CatalogEntry {
        // rel is the file's path relative to the library root, with backslashes turned into
        // forward slashes.
        val rel = file.absolutePath.removePrefix(lib.absolutePath).trimStart(*charArrayOf()).replace('\\', '/')
        val parts = rel.split(*charArrayOf())
        val subtopic = if (parts.size >= 3) parts[1] else null
        val item = VideoItem(
            file.name,
            file.nameWithoutExtension,
            rel,
            "",
            false
        )
        // localPath is set to the file's absolute path so that isLocal and the knownLocal lookup
        // match this entry later.
        return CatalogEntry(
            file.name,
            tab,
            subtopic,
            rel,
            file.absolutePath,
            "",
            item
        )
    }

    fun deleteLocalVideo(entry: CatalogEntry): Boolean {
        val video = File(entry.localPath)
        // A video that is already missing counts as deleted, so the method returns true.
        val deleted = if (video.exists()) video.delete() else true
        // The cached thumbnail is removed only when the entry names one, and the result of that
        // delete does not affect the return value.
        if (entry.item.thumbnail.isNotBlank()) {
            ThumbCache.cacheFile(entry).delete()
        }
        if (deleted) Log.i(TAG, "user deleted ${entry.file}")
        return deleted
    }

    fun purgeUnusedThumbnails(
        needed: Set<File>,
        onProgress: ((String) -> Unit)? = null
    ): Int {
        val root = thumbCacheRoot()
        if (!root.exists()) return 0
        var removed = 0
        // Only files directly inside the thumbnail root are checked. Membership in needed uses
        // File equality, so callers must build those File objects with the same path form.
        root.listFiles()?.filter { it.isFile }?.forEach { f ->
            if (f !in needed && f.delete()) removed++
        }
        if (removed > 0) {
            onProgress?.invoke("Removed $removed unused thumbnail(s)")
            Log.i(TAG, "purged $removed unused thumbnails")
        }
        return removed
    }

    fun isLocal(entry: CatalogEntry): Boolean = File(entry.localPath).exists()

    fun buildRowsForTab(
        tab: String,
        catalog: List<CatalogEntry>,
        localFirst: Boolean = true
    ): List<ListRow> {
        val tabItems = catalog.filter { it.tab == tab }
        val orphans = findLocalOrphans(catalog, tab)
        val rows = mutableListOf<ListRow>()

        if (localFirst) {
            // Rows come in this order: locally present catalog entries, then orphans under their
            // own header, then entries still on the server.
            val localItems = tabItems.filter { isLocal(it) }
            addBlock(rows, tab, "On your Quest", localItems, local = true)
            if (orphans.isNotEmpty()) {
                rows.add(ListRow.Header("  Not on server"))
                orphans.forEach { rows.add(ListRow.Video(it, true, true)) }
            }
            val remoteItems = tabItems.filter { !isLocal(it) }
            addBlock(rows, tab, "Download from server", remoteItems, local = false)
        }
        return rows
    }

    private fun addBlock(
        rows: MutableList<ListRow>,
        tab: String,
        title: String,
        items: List<CatalogEntry>,
        local: Boolean
    ) {
        if (items.isEmpty()) return
        rows.add(ListRow.Header(title))
        // Entries with no section are grouped under the tab name. Subsections are sorted by name
        // without case, and entries inside each by file name.
        val grouped = items.groupBy { it.section ?: tab }
        grouped.keys.sortedBy { it.lowercase() }.forEach { sub ->
            rows.add(ListRow.Header("  $sub"))
            grouped[sub]?.sortedBy { it.file.lowercase() }?.forEach { entry ->
                rows.add(ListRow.Video(entry, local, false))
            }
        }
    }
}
