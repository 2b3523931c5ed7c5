/*
 * Checks whether the app holds broad file access and opens the system screen where the user can
 * grant it. On R and later the check is the all-files manager status, and below R it is the write
 * external storage permission.
 */
package com.dorlano.twodthreedvrviewer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

object StorageHelper {

    fun hasFullStorageAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_MEDIA_VIDEO,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        }

    fun openAllFilesAccessSettings(context: Context) {
        // Older versions have no all-files access screen, so nothing is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val pkg = context.packageName
        // The app-specific screen comes first, and the general list is the fallback.
        val intents = listOf(
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                .setData(Uri.parse("package:$pkg")),
            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
        )
        // Launches the first intent that does not throw, with NEW_TASK so a non-activity context
        // can start it, and if both throw the call simply returns.
        for (intent in intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return
            } catch (_: Exception) {
                // essaie l'écran suivant
            }
        }
    }
}
