/*
 * Groups the optional 2D, 3D and VR manifest tabs, any of which may be null.
 */
package com.dorlano.twodthreedvrviewer

data class SiteManifest(
    val twoD: ManifestTab?,
    val threeD: ManifestTab?,
    val vr: ManifestTab?,
) {
    override fun toString(): String =
        "SiteManifest(twoD=$twoD, threeD=$threeD" + "" + "$vr)"
}
