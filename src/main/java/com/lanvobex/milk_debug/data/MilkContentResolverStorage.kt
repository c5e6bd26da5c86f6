/*
 * Stores and reads .milk preset files through the Poweramp content provider, addressing each
 * preset as a path segment appended to MILK_PRESETS_URI. Each operation first checks the Poweramp
 * build and does nothing, or returns null, false or an empty list, below 885. listAllFiles queries
 * the provider, keeps only .milk names and reopens each one through getFile, caching the resulting
 * MilkFile objects in loadedFiles after closing the previous batch. hasFile goes through that same
 * listing, and provider errors are logged and swallowed.
 */
package com.lanvobex.milk_debug.data

import android.content.Context
import android.util.Log
import com.lanvobex.milk_debug.poweramp.PowerampAPI
import com.lanvobex.milk_debug.poweramp.PowerampAPIHelper
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale

class MilkContentResolverStorage(val context: Context) : LocalMilkFilesStorage {

    private val TAG = "MilkContentResolverStorage"

    // Files returned by the last listing
    private var loadedFiles = listOf<MilkFile>()

    override fun createNewFile(name: String) {
        if (PowerampAPIHelper.getPowerampBuild(context) < 885)
            return

    }

    override fun saveToFile(properties: VisualizationProperties, name: String) {
        if (PowerampAPIHelper.getPowerampBuild(context) < 885)
            return

        val uri = PowerampAPI.MILK_PRESETS_URI.buildUpon().appendPath(name).build()

        try {

            // Mode "wt" truncates on open, so a shorter preset leaves no tail of the older content
            // behind.
            context.contentResolver.openFileDescriptor(uri, "wt")?.use { pfd ->
                OutputStreamWriter(FileOutputStream(pfd.fileDescriptor)).use { out -> out.write(properties.file!!.readText()) }
            }

        } catch (t: Throwable) {
            Log.e(TAG, "", t)
        }
    }

    override fun getFile(name: String): MilkFile? {
        if (PowerampAPIHelper.getPowerampBuild(context) < 885)
            return null

        val uri = PowerampAPI.MILK_PRESETS_URI.buildUpon().appendPath(name).build()
        return try{
            val fd = context.contentResolver.openFileDescriptor(uri, "r")
            // The read descriptor stays open inside the returned MilkFile; only its
            // closeAllStreams releases it.
            fd?.let { MilkFile(name, null, it) }
        } catch (t: Throwable) {
            Log.e(TAG, "", t)
            null
        }
    }

    override fun hasFile(name: String): Boolean {
        if (PowerampAPIHelper.getPowerampBuild(context) < 885)
            return false

        // Names are compared with the ".milk" suffix stripped, so "a" and "a.milk" both become "a"
        // and match.
        return listAllFiles().any { it.substringBeforeLast(".milk") == name.substringBeforeLast(".milk") }
    }

    override fun deleteFile(name: String) {
        if (PowerampAPIHelper.getPowerampBuild(context) < 885)
            return

        val uri = PowerampAPI.MILK_PRESETS_URI.buildUpon().appendPath(name).build()
        try {
            context.contentResolver.delete(uri, null, null)
        } catch (t: Throwable) {
            Log.e(TAG, "", t)
        }

    }

    override fun deleteFile(file: MilkFile) {
        deleteFile(file.name)
    }

    override fun listAllFiles(): List<String> {
        if (PowerampAPIHelper.getPowerampBuild(context) < 885)
            return emptyList()

        // Cache file name -> last_modified
        val nameLastModified = LinkedHashMap<String, Long>()

        val uri = PowerampAPI.MILK_PRESETS_URI
        try {
            // Columns are read by position, taking column 0 as the name and column 1 as the
            // last-modified time, so this depends on the provider's column order.
            context.contentResolver.query(uri, null, null, null, "last_modified DESC")?.use { cursor ->

                while (cursor.moveToNext()) {
                    val name = cursor.getString(0)
                    val lastModified = cursor.getLong(1)
                    cursor.getLong(2)

                    // A name such as "Foo.MILK" gives "milk" and is kept.
                    val ext = name.substringAfterLast(".").lowercase(Locale.ROOT)

                    if (ext == "milk") {
                        Log.w(TAG, "listMilkPresetsImpl FOUND milk preset=${name}")
                        // The LinkedHashMap keeps query order; a repeated name overwrites its time
                        // but keeps its first position.
                        nameLastModified[name] = lastModified
                    }
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "", t)
        }

        // Release previously loaded files
        loadedFiles.forEach { it.closeAllStreams() }

        // Sorting ascending puts the oldest first, which reverses the query's DESC order: with
        // a=300 and b=100 the query yields a, b and the result is b, a. Entries whose descriptor
        // fails to open are dropped.
        loadedFiles = nameLastModified.entries.sortedBy { it.value }.mapNotNull { getFile(it.key) }
        return loadedFiles.map { it.name }
    }

}
