/*
 * Holds one video's catalog fields and its VideoItem as a single value-compared record.
 */
package com.dorlano.twodthreedvrviewer

data class CatalogEntry(
    val file: String,
    val tab: String,
    val section: String?,      // may be null
    val relVideo: String,
    val localPath: String,
    val thumbUrl: String,
    val item: VideoItem,
)
