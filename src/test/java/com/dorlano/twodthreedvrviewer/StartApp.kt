/*
 * Runs the app once against the local site for a person to watch. For each tab it prints the tab
 * word, the status line and every row, and it checks nothing beyond the initial wait.
 */
package com.dorlano.twodthreedvrviewer

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SiteServer

/**
 * The start, not a test: launches MainActivity under Robolectric against the stand-in site serving
 * stubs/site (or -Dsite.dir), then taps each tab and prints the status line and the tab's rows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        SiteServer(sampleSite()).use { site ->
            pointAppAt(site.url)
            val activity = launchApp()
            // Accepts success, a load error or a scan failure, whichever comes first, so a broken
            // site still prints its rows instead of timing out.
            activity.awaitStatus("Ready", "Error", "Scan failed")
            for (id in listOf(R.id.tab2d, R.id.tab3d, R.id.tabvr)) {
                val tab = activity.findViewById<Button>(id).apply { performClick() }
                println("== ${tab.text} | ${activity.status()}")
                activity.rowTexts().forEach(::println)
            }
        }
    }
}
