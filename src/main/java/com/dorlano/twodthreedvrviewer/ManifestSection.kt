/*
 * Holds one titled group of videos, kept in manifest order.
 */
package com.dorlano.twodthreedvrviewer

data class ManifestSection(
    val title: String,
    val items: List<VideoItem>,
)
