/*
 * One video's file, title, video and thumbnail strings and its portrait flag.
 */
package com.dorlano.twodthreedvrviewer

data class VideoItem(
    val file: String,
    val title: String,
    val video: String,
    val thumbnail: String,
    val portrait: Boolean = false,
)
