/*
 * Builds a video card's view from its layout, or wraps a view that already exists, and exposes the
 * thumbnail, title and two buttons as fields. inflate always goes through bind, so both paths
 * resolve the same ids.
 */
package com.dorlano.twodthreedvrviewer.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dorlano.twodthreedvrviewer.R

/** View binding for res/layout/item_video_card.xml, written by hand since no Gradle plugin generates it. */
class ItemVideoCardBinding private constructor(
    val root: View,
    val thumb: ImageView,
    val title: TextView,
    val actionBtn: Button,
    val deleteBtn: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemVideoCardBinding {
            // The view is inflated against parent but never attached by the inflater, so root is
            // always the card itself. When asked, it is added to the parent afterwards.
            val root = inflater.inflate(R.layout.item_video_card, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The tests use this on rows that are already bound, to read an existing card's current
         * state.
         */
        fun bind(root: View): ItemVideoCardBinding = ItemVideoCardBinding(
            root,
            root.findViewById(R.id.thumb),
            root.findViewById(R.id.title),
            root.findViewById(R.id.actionBtn),
            root.findViewById(R.id.deleteBtn),
        )
    }
}
