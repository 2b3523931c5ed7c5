/*
 * Fetches the site manifest for the given base by delegating to ManifestClient.
 */
package com.dorlano.twodthreedvrviewer

internal suspend fun fetchManifest(base: String): SiteManifest = ManifestClient.fetch(base)
