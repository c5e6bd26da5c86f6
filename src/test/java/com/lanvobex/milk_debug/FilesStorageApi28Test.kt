/*
 * Runs under API 28 and checks the files storage Koin hands out there. It saves the editor's
 * properties under a .milk and a .txt name, then lists, looks up, reads back and deletes them.
 */
package com.lanvobex.milk_debug

import com.lanvobex.milk_debug.data.LocalMilkFilesStorage
import com.lanvobex.milk_debug.data.MilkFilesStorage
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Below API 29 Koin gives the app the plain files storage. */
@Config(sdk = [28])
class FilesStorageApi28Test : AppTest() {
    @Test
    fun filesStorageSavesOnlyMilkFiles() {
        val storage = koin<LocalMilkFilesStorage>()
        assertTrue(storage is MilkFilesStorage) // below API 29
        val properties = koin<VisualizationPropertyEditor>().properties
        // Both names go through the same call, but only the .milk file may show up in the listing.
        storage.saveToFile(properties, "Mine.milk")
        storage.saveToFile(properties, "Mine.txt")
        assertEquals(listOf("Mine.milk"), storage.listAllFiles())
        // hasFile and deleteFile take the bare name, while listing and getFile use the name with
        // its extension.
        assertTrue(storage.hasFile("Mine"))
        assertEquals(properties.file!!.readText(), storage.getFile("Mine.milk")!!.getInputStream().reader().readText())
        storage.deleteFile("Mine")
        assertEquals(emptyList<String>(), storage.listAllFiles())
    }
}
