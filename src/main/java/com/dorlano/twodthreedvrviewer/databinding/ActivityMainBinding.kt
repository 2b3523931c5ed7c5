/*
 * Inflates the main screen's layout once and resolves each of its widgets by id into a read-only
 * field. Callers get every widget from this single inflate call, since the constructor is private.
 */
package com.dorlano.twodthreedvrviewer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorlano.twodthreedvrviewer.R

/** View binding for res/layout/activity_main.xml, written by hand since no Gradle plugin generates it. */
class ActivityMainBinding private constructor(
    val root: View,
    val statusText: TextView,
    val versionFooter: TextView,
    val recycler: RecyclerView,
    val tab2d: Button,
    val tab3d: Button,
    val tabvr: Button,
    val scanBtn: Button,
    val busySpinner: ProgressBar,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The parent is null and nothing is attached, so the root stands alone and gets no
            // layout params from any parent.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            // The layout must define every id listed here, because each field is typed non-null.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.statusText),
                root.findViewById(R.id.versionFooter),
                root.findViewById(R.id.recycler),
                root.findViewById(R.id.tab2d),
                root.findViewById(R.id.tab3d),
                root.findViewById(R.id.tabvr),
                root.findViewById(R.id.scanBtn),
                root.findViewById(R.id.busySpinner),
            )
        }
    }
}
