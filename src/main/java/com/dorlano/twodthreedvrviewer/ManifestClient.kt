/*
 * Fetches a JSON manifest over HTTP, parses its 2D, 3D and VR tabs into sections of video items,
 * and flattens them into catalog entries. fetch calls getText for the raw body, then parseTab or
 * parseSections for each tab. buildCatalog is a separate step: it takes the resulting SiteManifest
 * and keeps only items whose video path resolves inside the library root.
 */
package com.dorlano.twodthreedvrviewer

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Downloads site metadata and maps manifest rows to catalog entries. */
object ManifestClient {
    fun fetch(baseUrl: String): SiteManifest {
        // The millisecond timestamp makes each request URL unique, so no cache can serve a stale
        // manifest.
        val manifestUrl = "${UrlHelper.assetUrl(baseUrl, "data/manifest.json")}?v=${System.currentTimeMillis()}"
        val json = getText(manifestUrl)
        // Malformed JSON makes the JSONObject constructor throw JSONException, which fetch does
        // not catch.
        val root = JSONObject(json)
        // Only 2D accepts the flat-array form; a missing 3D or VR object yields a null tab.
        return SiteManifest(
            twoD = parseTab(root, "2D"),
            threeD = parseSections(root.optJSONObject("3D")),
            vr = parseSections(root.optJSONObject("VR")),
        )
    }

    @Throws(IOException::class)
    private fun getText(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.requestMethod = "GET"
        conn.useCaches = false
        conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
        conn.setRequestProperty("Pragma", "no-cache")
        conn.setRequestProperty("User-Agent", "2D3DVRViewer/0.3.0")
        try {
            // Reading responseCode sends the request; any status outside 200 to 299 becomes an
            // IOException before the body is read.
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code — $url")
            }
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun parseTab(root: JSONObject, key: String): ManifestTab? {
        val obj = root.optJSONObject(key)
        // An object is parsed as sectioned; otherwise an array becomes one section titled with the
        // key, for example "2D".
        if (obj != null) return parseSections(obj)
        val arr = root.optJSONArray(key) ?: return null
        val items = parseFlat(arr) ?: return null
        return ManifestTab(listOf(ManifestSection(key, items)))
    }

    private fun parseFlat(arr: JSONArray?): List<VideoItem>? {
        if (arr == null) return null
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            VideoItem(
                file = o.getString("file"),
                title = o.getString("title"),
                video = o.getString("video"),
                thumbnail = o.getString("thumbnail"),
                portrait = o.optBoolean("portrait", false),
            )
        }
    }

    private fun parseSections(obj: JSONObject?): ManifestTab? {
        if (obj == null) return null
        // A tab object without a sections array gives an empty tab rather than null.
        val sectionsArr = obj.optJSONArray("sections") ?: return ManifestTab(emptyList())
        val sections = (0 until sectionsArr.length()).map { i ->
            val s = sectionsArr.getJSONObject(i)
            // A missing items, file, title, video or thumbnail field throws JSONException; only
            // portrait is optional and defaults to false.
            val itemsArr = s.getJSONArray("items")
            val items = (0 until itemsArr.length()).map { j ->
                val o = itemsArr.getJSONObject(j)
                VideoItem(
                    file = o.getString("file"),
                    title = o.getString("title"),
                    video = o.getString("video"),
                    thumbnail = o.getString("thumbnail"),
                    portrait = o.optBoolean("portrait", false),
                )
            }
            ManifestSection(s.getString("title"), items)
        }
        return ManifestTab(sections)
    }

    /**
     * Builds catalog from manifest.
     */
    fun buildCatalog(
        manifest: SiteManifest,
        libraryRoot: String,
        baseUrl: String,
    ): List<CatalogEntry> {
        // Entries come out in 2D, 3D, VR order, then in section and item order; duplicates are
        // kept.
        val out = ArrayList<CatalogEntry>()
        manifest.twoD?.sections?.forEach { sec ->
            sec.items.forEach { item ->
                if (isUnderLibraryRoot(libraryRoot, item.video)) {
                    out.add(entry("2D", sec.title, item, libraryRoot, baseUrl))
                }
            }
        }
        manifest.threeD?.sections?.forEach { sec ->
            sec.items.forEach { item ->
                if (isUnderLibraryRoot(libraryRoot, item.video)) {
                    out.add(entry("3D", sec.title, item, libraryRoot, baseUrl))
                }
            }
        }
        manifest.vr?.sections?.forEach { sec ->
            sec.items.forEach { item ->
                if (isUnderLibraryRoot(libraryRoot, item.video)) {
                    out.add(entry("VR", sec.title, item, libraryRoot, baseUrl))
                }
            }
        }
        return out
    }

    /**
     * Example: root /lib and video 2D/a.mp4 give /lib/2D/a.mp4 on a slash-separated system.
     */
    private fun localPathFor(libraryRoot: String, video: String): String =
        "$libraryRoot/${video.replace('/', File.separatorChar)}"

    private fun isUnderLibraryRoot(libraryRoot: String, video: String): Boolean {
        return try {
            // Canonical paths resolve .. segments and links, so video ../x.mp4 under /lib becomes
            // /x.mp4 and is rejected.
            val base = File("$libraryRoot/").canonicalPath
            val target = File(localPathFor(libraryRoot, video)).canonicalPath
            // Requiring a trailing separator stops a sibling such as /library2 from matching root
            // /lib; the length check rejects a target equal to the prefix itself.
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            target.startsWith(prefix) && target.length > prefix.length
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Pairs the manifest item with its local file path and a thumbnail URL resolved against the
     * site base.
     */
    private fun entry(
        tab: String,
        section: String,
        item: VideoItem,
        libraryRoot: String,
        baseUrl: String,
    ) = CatalogEntry(
        file = item.file,
        tab = tab,
        section = section,
        relVideo = item.video,
        localPath = localPathFor(libraryRoot, item.video),
        thumbUrl = UrlHelper.assetUrl(baseUrl, item.thumbnail),
        item = item,
    )
}
