/*
 * A list row is either a text header or a video entry with local and orphan flags.
 */
package com.dorlano.twodthreedvrviewer

sealed class ListRow {
    data class Header(val text: String) : ListRow()
    data class Video(val entry: CatalogEntry, val local: Boolean, val orphan: Boolean = false) : ListRow()
}
