/*
 * Maps each thumbnail path to a cache file named by the lowercase hex SHA-256 of its UTF-8 bytes,
 * so equal paths always share one file under the thumbnail cache root.
 */
package com.dorlano.twodthreedvrviewer

import java.io.File
import java.security.MessageDigest

object ThumbCache {
    fun cacheFile(thumbnailPath: String): File {
        val md = MessageDigest.getInstance("SHA-256")
        val hash = md.digest(thumbnailPath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(LibrarySync.thumbCacheRoot(), "$hash.jpg")
    }

    fun cacheFile(entry: CatalogEntry): File = cacheFile(entry.item.thumbnail)

    fun neededCacheFiles(catalog: List<CatalogEntry>): Set<File> =
        catalog.map(::cacheFile).toSet()
}
