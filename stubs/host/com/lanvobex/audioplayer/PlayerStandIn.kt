/*
 * Stand-in for the player app, the host this app talks to (it is not rebuilt): its package, at a
 * version code the app accepts, its launcher activity, and its presets provider over a folder
 * of this machine. The start (StartApp) and the tests install it with install().
 */
package com.lanvobex.audioplayer

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.lanvobex.milk.MilkAPI
import com.lanvobex.milk_debug.poweramp.PowerampAPI
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerPresetsProvider : ContentProvider() {
    lateinit var folder: File

    /** What set_preference was called with: the preset name and its extras. */
    val preferences = mutableMapOf<String, Bundle>()

    override fun onCreate() = true

    private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)

    /** name, last_modified, size of each preset, newest first. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf("name", "last_modified", "size"))
        folder.listFiles()?.sortedByDescending { it.lastModified() }?.forEach {
            cursor.addRow(arrayOf(it.name, it.lastModified(), it.length()))
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "set_preference" || arg == null) return null
        preferences[arg] = extras ?: Bundle()
        return Bundle()
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val VERSION_CODE = 900
        private val STARTUP = ComponentName(MilkAPI.Scanner.PACKAGE_NAME, "${MilkAPI.Scanner.PACKAGE_NAME}.StartupActivity")

        /** Installs the player's package and its provider, whose presets live in the returned provider's folder. */
        fun install(context: Context): PlayerPresetsProvider {
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = MilkAPI.Scanner.PACKAGE_NAME
                @Suppress("DEPRECATION")
                versionCode = VERSION_CODE
            })
            shadowOf(context.packageManager).apply {
                addActivityIfNotPresent(STARTUP)
                addIntentFilterForActivity(STARTUP, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            return Robolectric.setupContentProvider(PlayerPresetsProvider::class.java, PowerampAPI.ROOT_URI.authority).apply {
                folder = File(context.filesDir.parentFile, "player_presets").apply { mkdirs() }
            }
        }

        /** Takes the player's package and launcher activity away again, as when the player is not installed. */
        fun uninstall(context: Context) {
            shadowOf(context.packageManager).apply {
                removeActivity(STARTUP)
                removePackage(MilkAPI.Scanner.PACKAGE_NAME)
            }
        }
    }
}
