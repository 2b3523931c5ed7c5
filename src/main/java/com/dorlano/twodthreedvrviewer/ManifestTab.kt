/*
 * Wraps the ordered list of sections that make up one tab.
 */
package com.dorlano.twodthreedvrviewer

data class ManifestTab(val sections: List<ManifestSection>)
